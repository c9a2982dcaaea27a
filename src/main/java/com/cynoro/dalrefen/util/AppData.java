/*
 * Keeps process-wide static lists and flags shared between screens: strings, text, video URIs,
 * bitmaps, a video path and pager images. Anything stored here stays until it is cleared or the
 * process ends.
 */
package com.cynoro.dalrefen.util;

import android.graphics.Bitmap;
import android.net.Uri;

import com.cynoro.dalrefen.model.MultipleImagesData;

import java.util.ArrayList;

public class AppData {

    public static ArrayList<String> arrayList = new ArrayList<>();
    public static ArrayList<String> arrayListText = new ArrayList<>();
    public static ArrayList<Uri> arrayListVideo = new ArrayList<>();
    public static ArrayList<Bitmap> arrayListBitmap = new ArrayList<>();
    public static boolean isShareAdded;
    public static String videoPath = null;
    public  static ArrayList<MultipleImagesData> viewPagerImage = new ArrayList<>();
}
