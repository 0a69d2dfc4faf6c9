// Stand-in for the image library's bitmap decode format, which no registry serves under this name.
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888,
    PREFER_RGB_565
}
