/*
 * Stand-in for the libraries that LgyPlayer and LgyDRMHandler load before the player and that
 * Java never calls into: openssl, ffmpeg (avutil, avcodec, avformat, swscale, swresample,
 * avfilter, avdevice) and the renderers lgyvr40, lgyvr23 and lgyarsles. None is rebuilt: the
 * build copies this empty library under each of those names.
 */
