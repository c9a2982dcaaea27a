/*
 * Holds one image of a post as its URL and caption.
 */
package com.cynoro.dalrefen.model;

public class MultipleImagesData {

    public String image_url;
    public String image_caption;
}
