/*
 * Stand-in for the image loader's request priority under the name the screen uses; c_2.Q maps it
 * to Glide's Priority of the same name.
 */
package com.bumptech.glide;

public enum f_2 {
    HIGH
}
