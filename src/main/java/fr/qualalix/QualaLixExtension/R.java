package fr.qualalix.QualaLixExtension;

public final class R {
  public static final class string {}

  public static final class raw {}

  public static final class plurals {}

  public static final class bool {
    public static final int isTablet;

    static {
      isTablet = 0x7f080004;
    }
  }
}
