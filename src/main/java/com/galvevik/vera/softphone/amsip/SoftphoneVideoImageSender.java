package com.galvevik.vera.softphone.amsip;

import android.graphics.ImageFormat;
import android.media.Image;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

/** Sends camera frames (or a static black picture) as raw YUV data to the local video graph socket. */
public class SoftphoneVideoImageSender
{

    /**
     * Only used to get bits per pixel; for YUV_420_888 this is 12, so a 640x480 frame needs
     * 640*480*12/8 = 460800 bytes.
     */
    public static int sVideoPixelFormat = ImageFormat.YUV_420_888;

    private boolean fSendBlackPic;
    /**
     * Output buffer handed to every queued ImageSaver; it is reallocated only when the computed
     * frame length changes.
     */
    private ByteBuffer fReusable_output = null;
    private int fReusable_bufferSize = 0;

    /**
     * Start of the current FPS window and the frames counted in it; both reset once the window
     * passes one second.
     */
    private long start = SystemClock.elapsedRealtime();
    private long frame_counter = 0;
    private Socket fRemoteVideoSender = null;
    private OutputStream fRemoteVideoSenderStream = null;
    /**
     * Dark picture bytes, or null when camera frames are sent; each ImageSaver keeps the reference
     * it saw when it was built.
     */
    private byte[] fbytesStaticImage = null;
    static int sBlackPicWidth = 176;
    static int sBlackPicHeight = 144;
    /**
     * 176*144*3/2 = 38016 bytes: 25344 luma bytes followed by 6336 Cb and 6336 Cr bytes.
     */
    static int sBlackPicBufferSize = sBlackPicWidth * sBlackPicHeight * 3 / 2;

    private long fFPS = 0;

    private int fImageRotation;

    private final int fVideoInternalPort;
    private final Handler fBackgroundHandler;

    SoftphoneVideoImageSender(Handler backgroundHandler, int internal_video_port) {
        fBackgroundHandler = backgroundHandler;
        fVideoInternalPort = internal_video_port;
    }

    public void destroy()
    {
        disconnect();
    }

    /**
     * Builds the static picture once and keeps it while send stays true; passing false drops it,
     * so the next true builds it again.
     */
    private void setSendBlackImage(boolean send)
    {
        fSendBlackPic = send;
        if (send)
        {
            if(fbytesStaticImage == null)
            {
                // Layout is I420: Y at 0..25343, Cb at 25344..31679, Cr at 31680..38015.
                fbytesStaticImage = new byte[sBlackPicBufferSize];
                // Our protocol always sends data in this order: Y, Cb, Cr.
                // YUV420P sends  Y, U or Cb, then V or Cr
                byte yPixel = 20; // = 0x14
                byte cbPixel = 120; // = 0x78
                byte crPixel = 120; // = 0x78
                // Set Y component
                int ypixelsNumber = sBlackPicWidth * sBlackPicHeight;
                for (int i= 0; i< ypixelsNumber; i++)
                    fbytesStaticImage[i] = yPixel;

                // Set Cb component
                int cbSize = ypixelsNumber / 4;
                for (int j=ypixelsNumber; j<ypixelsNumber+cbSize; j++)
                    fbytesStaticImage[j] = cbPixel;

                // Set Cr component
                for (int j=ypixelsNumber+cbSize; j<sBlackPicBufferSize; j++)
                    fbytesStaticImage [j] = crPixel;
            }
        }
        else
        {
            fbytesStaticImage = null;
        }
    }

    public long getFPS()
    {
        return fFPS;
    }

    /**
     * Closes the socket and clears the stream, so the next connect opens a fresh connection.
     */
    private void disconnect()
    {
        if(fRemoteVideoSender != null)
        {
            try {
                fRemoteVideoSender.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fRemoteVideoSender = null;

        }
        fRemoteVideoSenderStream = null;
    }
    /**
     * Shared failure counter: logging happens when it is 0, and it wraps to 0 once past 100, so
     * the error is logged on the 1st, 102nd, 203rd failure and so on.
     */
    static int slow_log = 0;

    /**
     * Returns true only when both a socket and its output stream exist; a socket is opened only if
     * none is held, and its stream is fetched once.
     */
    private boolean connect()
    {
        if(fRemoteVideoSender == null) {
            try {

                // connect to the local video graph
                fRemoteVideoSender = new Socket(InetAddress.getByName("127.0.0.1"), fVideoInternalPort);
            } catch (IOException e) {

                if(slow_log == 0)
                    Log.e("Softphone", "Video cannot connect to graph // video is probably not started");
                slow_log++;
                if(slow_log > 100)
                    slow_log = 0;

                fRemoteVideoSender = null;
            }
        }

        if(fRemoteVideoSender == null) { return false; }

        // Stream already cached from an earlier frame on this socket.
        if(fRemoteVideoSenderStream != null) { return true; }
        try {
            fRemoteVideoSenderStream = fRemoteVideoSender.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            fRemoteVideoSenderStream = null;
            try
            {
                if(fRemoteVideoSender != null)
                    fRemoteVideoSender.close();
            } catch (IOException ee) {
                ee.printStackTrace();
            }
            fRemoteVideoSender = null;
            return false;
        }
        return true;
    }

    public boolean sendImage(Image image, int imageRotation, boolean sendBlackPic)
    {
        setSendBlackImage(sendBlackPic);
        // Frame size in bytes from the image dimensions, matching the length later written in the
        // header.
        int  length = image.getWidth() * image.getHeight() * ImageFormat.getBitsPerPixel(sVideoPixelFormat) / 8;
        if (length != fReusable_bufferSize) {
            fReusable_output = ByteBuffer.allocateDirect(length);
            fReusable_bufferSize = length;
        }

        //FPS stats
        frame_counter++;
        // Example: 31 frames counted when 1033 ms have passed gives 31*1000/1033 = 30 FPS by
        // integer division.
        long delta = SystemClock.elapsedRealtime() - start;
        if(delta > 1000)
        {
            fFPS = frame_counter * 1000 / delta;
            start = SystemClock.elapsedRealtime();
            frame_counter = 0;
        }

        // Hand the frame to the background thread; release it if it cannot be queued
        if(fBackgroundHandler.post(new ImageSaver(image, fReusable_output, imageRotation)) == false)
        {
            // The task was not queued, so the image is closed here; otherwise run closes it.
            image.close();
            return false;
        }
        return true;
    }
    /**
     * Converts an {@link Image} to raw YUV and writes it to the video graph socket.
     */
    private class ImageSaver implements Runnable
    {
        private final Image mImage;
        private final ByteBuffer mReusable_output;
        private final byte[] mStaticImage;


        /**
         * The rotation goes into the outer field, so the header's rotation byte reflects the most
         * recently built ImageSaver when the frame is written.
         */
        ImageSaver(Image image, ByteBuffer reusable_output, int imageRotation) {
            mImage = image;
            mReusable_output = reusable_output;
            mStaticImage = fbytesStaticImage;
            fImageRotation = imageRotation;
        }

        /**
         * Packs the three planes into the output buffer as Y followed by chroma, choosing the
         * chroma layout from strides and a memory probe, then writes header and pixels.
         */
        private void imageToByteBuffer(Image image, ByteBuffer outputBuffer) {
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            int ySize = (imageWidth * imageHeight);
            int length = (imageWidth * imageHeight * ImageFormat.getBitsPerPixel(sVideoPixelFormat) / 8);
            // Size of the U and V components
            int uvSizeWidth = imageWidth >> 1;
            int uvSizeHeight = imageHeight >> 1;
            int uvSize = uvSizeWidth * uvSizeHeight;
            Image.Plane[] planes = image.getPlanes();

            int rowStride = planes[0].getRowStride();
            int uvRowStride = planes[1].getRowStride();
            int uvPixelStride = planes[1].getPixelStride();

            ByteBuffer yBuffer = planes[0].getBuffer();
            ByteBuffer uBuffer = planes[1].getBuffer();
            ByteBuffer vBuffer = planes[2].getBuffer();
            // Fully copy the Y plane
            if (rowStride == imageWidth) {
                yBuffer.get(outputBuffer.array(), 0, ySize);
            } else {
                // Starts at -rowStride so the first pass reads row 0; with width 640 and rowStride
                // 704, rows are read at 0, 704, 1408, and each 640-byte row lands at row*640 in
                // the output.
                int cur_pos = (-1) * rowStride;
                int row_nb = 0;
                while (row_nb * imageWidth < ySize) {
                    cur_pos += rowStride;
                    yBuffer.position(cur_pos);
                    yBuffer.get(outputBuffer.array(), row_nb * imageWidth, imageWidth);
                    row_nb += 1;
                }
            }

            // Frame format sent to the graph: 0 = planar Y/U/V,
            // 8 = semi-planar with V first, 9 = semi-planar with U first
            int frameFormat;

            // Check whether the U and V planes share memory with V first (V U V U ...):
            // flip a byte of V and see whether U changes too
            if (uvPixelStride == 2 && uvRowStride == imageWidth && uBuffer.get(0) == vBuffer.get(1)) {
                // Inverts V[1] and checks whether U[0] follows; if so both planes view one
                // interleaved V,U,V,U block.
                byte vCheck = vBuffer.get(1);
                byte vCheckInvert = (byte)~(vCheck);
                try
                {
                    vBuffer.put(1, vCheckInvert);
                    if(uBuffer.get(0) == vCheckInvert)
                    {
                        vBuffer.put(1, vCheck);
                        vBuffer.position(0);
                        uBuffer.position(0);
                        // One V byte at ySize, then all of U from ySize+1, reproduces the
                        // interleaved block in two copies and sets format 8.
                        vBuffer.get(outputBuffer.array(), ySize, 1);
                        uBuffer.get(outputBuffer.array(), ySize + 1, uBuffer.remaining());
                        frameFormat = 8;
                    } else {
                        frameFormat = 0;
                    }
                } catch (ReadOnlyBufferException e) {
                    frameFormat = 0;
                }
                // Restores the probed byte; when the buffer is read-only the put threw and nothing
                // was changed.
                if(!vBuffer.isReadOnly())
                    vBuffer.put(1, vCheck);
                // Rewinding resets positions so later chroma reads start at index 0.
                uBuffer.rewind();
                vBuffer.rewind();
            } else {
                frameFormat = 0;
            }

            // Same check with U first (U V U V ...)
            if (frameFormat == 0 && uvPixelStride == 2 && uvRowStride == imageWidth && vBuffer.get(0) == uBuffer.get(1)) {
                // Mirror probe with U at offset 0: inverting U[1] must show up in V[0], giving
                // format 9 with U written first.
                byte uCheck = uBuffer.get(1);
                byte uCheckInvert = (byte)~(uCheck);
                try
                {
                    uBuffer.put(1, uCheckInvert);
                    if(vBuffer.get(0) == uCheckInvert)
                    {
                        uBuffer.put(1, uCheck);
                        uBuffer.position(0);
                        vBuffer.position(0);
                        uBuffer.get(outputBuffer.array(), ySize, 1);
                        vBuffer.get(outputBuffer.array(), ySize + 1, vBuffer.remaining());
                        frameFormat = 9;
                    }
                } catch (ReadOnlyBufferException e) {
                    // planes cannot be probed, fall back to the planar copy
                }
                if(!uBuffer.isReadOnly())
                    uBuffer.put(1, uCheck);
                uBuffer.rewind();
                vBuffer.rewind();
            }

            // Planar output: with 640x480, uvSize is 320*240 = 76800, so U fills 307200..383999
            // and V fills 384000..460799.
            if (frameFormat == 0 && uvPixelStride == 1) {
                // Independent U and V planes
                if (uvRowStride == uvSizeWidth) {
                    uBuffer.get(outputBuffer.array(), ySize, uvSize);
                    vBuffer.get(outputBuffer.array(), ySize + uvSize, uvSize);
                } else {
                    // Chroma rows are padded, so each row of uvSizeWidth bytes is read from
                    // uvRowStride*row.
                    for (int pix = 0; pix < uvSizeHeight; pix++) {
                        uBuffer.position(uvRowStride * pix);
                        uBuffer.get(outputBuffer.array(), uvSizeWidth * pix + ySize, uvSizeWidth);
                    }
                    for (int pix = 0; pix < uvSizeHeight; pix++) {
                        vBuffer.position(uvRowStride * pix);
                        vBuffer.get(outputBuffer.array(), ySize + uvSize + uvSizeWidth * pix, uvSizeWidth);
                    }
                }
            } else if (frameFormat == 0) {
                // Generic case: pick each U and V sample using the strides
                for (int pix = 0; pix < uvSizeHeight; pix++) {
                    // Example with pixel stride 2 and row stride 704: sample 3 of chroma row 2 is
                    // read at 3*2+2*704 = 1414 and stored at 3+2*320 = 643 within its plane.
                    for (int i = 0; i < uvSizeWidth; i++) {
                        int inIndexBuf = i * uvPixelStride + pix * uvRowStride;
                        int outIndex = i + pix * uvSizeWidth;
                        outputBuffer.array()[ySize + outIndex] = uBuffer.get(inIndexBuf);
                        outputBuffer.array()[ySize + uvSize + outIndex] = vBuffer.get(inIndexBuf);
                    }
                }
            }

            try {
                // Write length of data
                byte[] lengthBytes = {(byte) length, (byte) (length >>> 8), (byte) (length >>> 16), (byte) (length >>> 24)};
                // Header is little-endian: 4-byte length, format byte, rotation byte, 2-byte
                // width, 2-byte height; width 640 is sent as 0x80, 0x02, so dimensions above 65535
                // do not fit.
                fRemoteVideoSenderStream.write(lengthBytes, 0, 4);
                // Write frame format
                byte[] format = {(byte) frameFormat, (byte) fImageRotation};
                fRemoteVideoSenderStream.write(format, 0, 2);

                // Write image width
                byte[] widthBytes = {(byte) imageWidth, (byte) (imageWidth >>> 8)};
                fRemoteVideoSenderStream.write(widthBytes, 0, 2);

                // Write image height
                byte[] heightBytes = {(byte) imageHeight, (byte) (imageHeight >>> 8)};
                fRemoteVideoSenderStream.write(heightBytes, 0, 2);

                // Pixel payload follows the header; length bytes are sent regardless of which
                // chroma layout was chosen.
                fRemoteVideoSenderStream.write(outputBuffer.array(), 0, length);
            } catch (Exception e) {
                // A failed write closes and clears the socket so the next run's connect opens a
                // new one.
                Log.e("Softphone", "Video Sender Disconnected from filter");
                fRemoteVideoSenderStream = null;
                try
                {
                    if(fRemoteVideoSender != null)
                        fRemoteVideoSender.close();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                fRemoteVideoSender = null;
            }
        }

        /**
         * Sends the dark picture with the same header layout, always format 0 at 176x144.
         */
        private void privateImageToByteBuffer() {
            try {
                // Write length of data
                int buffer_size = sBlackPicBufferSize;
                byte[] length = {(byte) buffer_size, (byte) (buffer_size >>> 8), (byte) (buffer_size >>> 16), (byte) (buffer_size >>> 24)};
                fRemoteVideoSenderStream.write(length, 0, 4);
                // Write frame format
                byte[] format = {0 /* planar I420 */, (byte) fImageRotation};
                fRemoteVideoSenderStream.write(format, 0, 2);

                // Write image width
                byte[] imageWidth = {(byte) sBlackPicWidth, (byte) (sBlackPicWidth >>> 8)};
                fRemoteVideoSenderStream.write(imageWidth, 0, 2);

                // Write image height
                byte[] imageHeight = {(byte) sBlackPicHeight, (byte) (sBlackPicHeight >>> 8)};
                fRemoteVideoSenderStream.write(imageHeight, 0, 2);

                fRemoteVideoSenderStream.write(mStaticImage, 0, sBlackPicBufferSize);

            } catch (Exception e) {
                Log.e("Softphone", "Video Sender Disconnected from filter");
                fRemoteVideoSenderStream = null;
                try
                {
                    if(fRemoteVideoSender != null)
                        fRemoteVideoSender.close();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                fRemoteVideoSender = null;
            }
        }

        @Override
        public void run()
        {


            // Without a connection the frame is dropped, but the image is still closed so the
            // camera can reuse it.
            if(connect() == false)
            {
                mImage.close();
                return;
            }



            if(mStaticImage != null)
            {
                // The static picture does not use the camera data, so the image is released before
                // the slower socket write.
                mImage.close();
                privateImageToByteBuffer();
                return;
            }


            // Standardise what we get and send it
            imageToByteBuffer(mImage, mReusable_output);
            // Closed only after packing, since imageToByteBuffer reads the plane buffers directly.
            mImage.close();
        }

    }

}
