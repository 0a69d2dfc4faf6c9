// Stand-in for the image library's obfuscated module interface, which no registry serves.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a_2 {
    void a(GlideBuilder builder);
}
