/*
 * Stand-in for Glide's module interface: a module sets options on the Glide builder.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
