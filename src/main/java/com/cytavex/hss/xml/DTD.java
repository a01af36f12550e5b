/*
 * Holds the string names that the code in this package refers to by constant instead of repeating
 * literals. Every field is implicitly public, static and final. The values are case-sensitive, so
 * OCUURL matches only "OCUUrl" and SOCUWTURL only "sOCUWTUrl".
 */
package com.cytavex.hss.xml;

/**
 * Has no methods. Implementing or importing it gives unqualified access to the constants, and each
 * value is compiled into the code that uses it.
 */
public interface DTD {

	String ACTION = "action";

	String ACTIVATION = "activation";
	String ACTIVATION_DATE = "activationDate";

	String ACTORS = "actors";

	String ALERT = "alert";
	
	String ANIMATION = "animation";
	String ANONCE = "anonce";
	String AUTHORIZED = "authorized";
	String BASE_COVER_URL = "baseCoverUrl";
	String BASE_LOGO_URL = "baseLogoUrl";
	String BASE_STREAM_URL = "baseStreamUrl";
	String BILLING_STATUS = "billingStatus";
	String BUTTON1 = "button1";
	String BUTTON2 = "button2";
	
	String CATALOGUE = "catalogue";
	/**
	 * Both CATALOG_ constants spell their value with "catalogue", matching CATALOGUE, and not the
	 * shortened constant name.
	 */
	String CATALOG_END_DATE= "catalogueEndDate";
	String CATALOG_START_DATE= "catalogueStartDate";
	String CERT = "cert";
	
	String CHANNEL = "channel";
	String CHANNELS = "channels";
	String CLIENT = "client";
	String CLOCK = "clock";
	String COLOR = "color";
	String CONFIRMED = "confirmed";
	String CONSTRAINT = "constraint";
	String CONTENT_ID = "contentId";
	String COUNTRY = "country";
	String COVER = "cover";
	String CSA = "csa";
	String CU = "cu";
	String DATE = "date";
	String DESCRIPTION = "description";

	String DESCRIPTION_LONG = "descriptionLong";
	String DESCRIPTION_SHORT = "descriptionShort";
	String DIRECTOR = "director";
	
	String DRMID = "drmId";
	String DURATION = "duration";
	String ENCRYPTED = "encrypted";
	String EPISODE_NUMBER = "episodeNumber";
	/**
	 * The constant names and values differ here: EQUIPMENT and EQUIPMENTS hold "device" and
	 * "devices", so a search for the text will not find the word equipment.
	 */
	String EQUIPMENT = "device";
	String EQUIPMENTS = "devices";
	
	String EXPIRATION_DATE = "expirationDate";
	
	String EXPIRATION_FIRST_USE = "expirationAfterFirstUse";
	String EXTERNAL_ID = "externalId";
	String FILE = "file";
	String FREQUENCY = "frequency";
	String GENRE = "genre";
	String GMT = "gmt";
	String ID = "id";
	String IDENTIFY_CU = "identifyCu";
	String IDENTITY = "identity";
	String IS_AUTHORIZED = "isAuthorized";
	String ITEM = "item";
	String KEY = "key";
	String LANG = "lang";
	String LIB = "lib";
	String LIBS = "libs";
	/**
	 * The value is spelled "license" although the constant is spelled LICENCE, so callers must use
	 * the constant to get the right key.
	 */
	String LICENCE = "license";
	
	String LOGO_URL = "logoUrl";
	
	String MASTER_PRODUCT_SERIE = "masterProductSerie";
	String MD5 = "md5";
	String MESSAGE = "message";
	String NAME = "name";
	String NETWORK = "network";
	String NUMBER = "number";
	String OCUURL = "OCUUrl";
	String OCUWTURL = "OCUWTUrl";
	String OPTION = "option";
	String ORANGE = "orange";
	
	String PARENTAL_GUIDANCE = "parentalGuidance";
	String PRIME_TIME = "primeTime";
	String PRODUCTID = "productId";
	String PRODUCTION = "production";
	String PROGRAM = "program";
	String PURCHASE_ARTICLE = "purchaseArticle";
	String RANK = "rank";
	String REQUIRED = "required";
	/**
	 * The value "respstatus" is all lower case, unlike the camelCase of most other values such as
	 * "billingStatus".
	 */
	String RESPONSE_STATUS = "respstatus";
	String RNONCE = "rnonce";
	
	String SCONSTRAINT = "sConstraint";
	String SCOPE = "scope";
	String SEASON = "season";
	String SECURITY = "security";
	String SHOULD_CONFIRM = "shouldConfirm";
	String SIZE = "size";
	String SLICED = "sliced";
	
	String SOCUWTURL = "sOCUWTUrl";
	String START_TIME = "startTime";
	String STATE = "state";
	
	String STATUS = "status";
	String STREAM_URL = "streamUrl";
	String STUDIO = "studio";
	String SUBSCRIPTION = "subscription";
	String SUBTITLE = "subtitle";
	
	String SURL = "sUrl";
	String TIME = "time";
	String TITLE = "title";
	String TOP = "top";
	
	String TOTAL_COUNT = "totalCount";
	/**
	 * Holds the text "true". A case-sensitive equals against it does not match "TRUE" or "True".
	 */
	String TRUE = "true";
	String TYPE = "type";
	String URL = "url";
	String USER = "user";
	String VALUE = "value";
	String VERSION = "version";
	String VIDEO = "video";
	String VIDEOS = "videos";
	String VIDEO_URL = "videoUrl";
	String YEAR = "year";
}
