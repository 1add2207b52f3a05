/*
 * Stand-in for Glide's builder: holds the decode format that modules set.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    /** The decode format that images are loaded with. */
    public DecodeFormat g;
}
