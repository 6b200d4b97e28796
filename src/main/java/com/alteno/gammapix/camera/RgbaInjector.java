/*
 * Stores and loads raw camera frames as files named by frame index in a test_images folder under
 * the app's base directory. saveToFile writes a byte array as-is, and readImageDataFromFile
 * returns a whole file wrapped in a ByteBuffer, or null when reading fails; both find their file
 * through getImageFile, which creates the folder when it is missing.
 */
package com.alteno.gammapix.camera;

import com.alteno.gammapix.Utilities;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class RgbaInjector {
    public final int imageWidth;
    public final int imageHeight;

    public RgbaInjector() {
        imageWidth = 640;
        imageHeight = 480;
    }

    public static String TEST_FOLDER = "test_images";

    private static File getTestImageFolder() {
        String baseDir = Utilities.getBaseDirectory();
        String testFolder = baseDir + TEST_FOLDER;
        File images = new File(testFolder);
        if (!images.exists()) {
            images.mkdir();
        }
        return images;
    }

    private static File getImageFile(int frameIndex) {
        File testFolder = getTestImageFolder();
        // The index is zero-padded to eight digits, so frame 42 maps to image-00000042.nv21.
        String testFileName = String.format("image-%08d", frameIndex) + ".nv21";
        File testImageFile = new File(testFolder, testFileName);
        return testImageFile;
    }

    public ByteBuffer readImageDataFromFile(int frameIndex) {
        File testFile = getImageFile(frameIndex);
        try {
            FileInputStream fis = new FileInputStream(testFile);
            DataInputStream dis = new DataInputStream(fis);
            // The array is sized to the whole file, and readFully throws if fewer bytes arrive,
            // which lands in the catch below.
            byte[] rgbaData = new byte[(int) testFile.length()];
            dis.readFully(rgbaData);
            dis.close();
            fis.close();
            Utilities.Log("read test image " + testFile.getAbsolutePath());
            return ByteBuffer.wrap(rgbaData);
        } catch (IOException error) {
            Utilities.Log("FAILED TO READ " + testFile.getAbsolutePath());
            Utilities.LogException("", error);
        }
        return null;
    }

    public static void saveToFile(int frameIndex, byte[] nv21Data) {
        try {
            File testFile = getImageFile(frameIndex);
            FileOutputStream fos = new FileOutputStream(testFile);
            try {
                fos.write(nv21Data);
            } finally {
                fos.close();
            }

        } catch (IOException error) {
            Utilities.Log("failed to save file");
        }
    }
}
