package com.ge.med.xds.util;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;

public final class DcmCompliant {
    

    /**
     * constructor of the class, private type.
     */
    private DcmCompliant() {
        
    }
    
    /**
     * make the file dicom compatiable.
     * 
     * @param oFile original file
     * @param newFile new file after processing
     * @throws IOException thrown exception
     */
    public static void makeJpgCompatible(final File oFile,
            final File newFile) throws IOException {
        // The signature test comes first so a non-JPEG file fails with an IOException and is never
        // decoded.
        if (isJpgFile(oFile)) {
            BufferedImage bImage = ImageIO.read(oFile);
            // Images with fewer than four colour components are copied byte for byte; others, such
            // as CMYK or images with alpha, are re-encoded.
            if (isCompatible(oFile)) {
                FileUtils.copyFile(oFile, newFile);
            } else {
                // The target has three 8-bit RGB components, so any fourth channel is dropped in
                // the conversion.
                BufferedImage newImg = new BufferedImage(
                        bImage.getWidth(), 
                        bImage.getHeight(), 
                        BufferedImage.TYPE_INT_RGB);
                ColorConvertOp cco = new ColorConvertOp(
                        ColorSpace.getInstance(ColorSpace.CS_sRGB), null);
                cco.filter(bImage, newImg);
                ImageIO.write(newImg, "jpeg", newFile);
            }
        } else {
            throw new IOException("The file is not in JPEG format.");
        }
    }
    
    /**
     * determine if it is compatiable.
     * 
     * @param imgFile the file need to determine
     * @return true when origin file is compatiable
     * @throws IOException
     */
    public static boolean isCompatible(final File imgFile) throws IOException {
        BufferedImage bImage = ImageIO.read(imgFile);
        // The file is decoded a second time here. ImageIO.read returns null for a format it cannot
        // read, which fails on this line.
        return bImage.getColorModel().getNumComponents() < 4;
    }

    /**
     * verify if a File furnishes the jpeg format.
     * 
     * @param input
     *            the file to be verified
     * @return true, if the jpeg format is recognized; false, if not.
     */
    private static boolean isJpgFile(final File input) throws IOException {

        boolean result = false;
        DataInputStream jpgInput = new DataInputStream(new BufferedInputStream(
                new FileInputStream(input)));

        int first = jpgInput.read();
        int second = jpgInput.read();
        int third = jpgInput.read();
        // A JPEG stream starts with the SOI marker FFD8 followed by the next marker's FF byte. A
        // file shorter than three bytes gives -1 and is rejected.
        if (first == 0xff && second == 0xd8 && third == 0xff) {
            result = true;
        }
        // The stream stays open if a read throws before this line.
        jpgInput.close();
        return result;
    }
}
