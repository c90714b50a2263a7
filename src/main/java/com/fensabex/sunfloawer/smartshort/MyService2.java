/*
 * Keeps the screen-capture permission intent it receives in onStartCommand. Each time a bound
 * client calls Screencapture, it builds a MediaProjection from that intent and points a virtual
 * display at an ImageReader. ImageListener stops the projection, copies the first frame into a
 * bitmap and paints a border. It then writes a PNG into Directory, posts a notification that opens
 * the file, vibrates and asks the media scanner to index it. Display and image callbacks run on
 * mHandler, a looper thread started in onCreate, and Screencapture needs onStartCommand to have
 * run first because startIntent carries the projection result.
 */
package com.fensabex.sunfloawer.smartshort;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.concurrent.ForkJoinPool;

/**
 * Bound service that keeps the screen-capture permission intent and, per request, captures one
 * frame, saves it under FensaBex, notifies, vibrates and scans it into the media store.
 */
public class MyService2 extends Service {

    private static final String TAG = MainActivity.class.getName();
    private static final String SCREENCAP_NAME = "screenshot";
    private static final int VIRTUAL_DISPLAY_FLAGS = DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    /**
     * Incremented before each capture and appended to the file name, so successive files get
     * different names.
     */
    private int IMAGES_PRODUCED = 89;

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 0);
        ORIENTATIONS.append(Surface.ROTATION_90, 90);
        ORIENTATIONS.append(Surface.ROTATION_180, 180);
        ORIENTATIONS.append(Surface.ROTATION_270, 270);
    }

    MediaProjection mediaProjection;
    VirtualDisplay virtualDisplay;


    WindowManager mWindowManager;
    private ImageReader imageReader;
    private int mWidth;
    private int mHeight;
    private int mRotation;
    private OrientationChangeCallback mOrientationChangeCallback;
    private Handler mHandler;
    private int mDensity;
    DisplayMetrics metrics;
    private Display display;
    int counter =0;


    Runnable runnable;
         Handler handler = null;
    /**
     * Extra keys under which the start intent carries the projection result data and result code.
     */
    static String SAY = "345.093";
    static String EXTRA_INT = "1998";

    static int screenoff =0;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // mHandler is assigned on this thread, once its looper is prepared, not by the time
        // onCreate returns.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                mHandler = new Handler();
                Looper.loop();
            }
        };
        thread.start();

        // The date is taken once here, so every file name carries this same creation time and only
        // IMAGES_PRODUCED tells files apart.
        date = new Date();
        DateFormat.format("yyyy-MM-dd HH:mm:ss", date);
        // Created once; ImageListener writes every PNG into this folder.
        Directory = new File(Environment.getExternalStorageDirectory(), "FensaBex");
        if (!Directory.exists()) {
            Directory.mkdirs();
        }

        // The width, height and density sampled here size every ImageReader and virtual display
        // created later.
        metrics = getResources().getDisplayMetrics();
        mDensity = metrics.densityDpi;
        display = mWindowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mHeight = size.y;
        mWidth = size.x;
        // Enabled for the service's lifetime so the virtual display is rebuilt after a rotation.
        mOrientationChangeCallback = new OrientationChangeCallback(this);
        mOrientationChangeCallback.enable();
    }

    public class Localserviceclass2 extends Binder {
         MyService2 getservice2() {
             return MyService2.this;
        }
    }


    Date date;
    static  File Directory;
    NotificationManager notificationManager;


    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Copies the intent so the projection result extras stay available for every later
        // Screencapture; START_NOT_STICKY keeps a killed service from being restarted.
        startIntent = new Intent(intent);

       return START_NOT_STICKY;
    }

    Intent startIntent;
    MediaProjectionManager mediaProjectionManager;

    /**
     * Synchronized so two calls cannot interleave their projection and display setup.
     */
    public synchronized void Screencapture() {
        try {
            IMAGES_PRODUCED++;
            // If the code extra is absent, getIntExtra supplies -1.
            mediaProjection = mediaProjectionManager.getMediaProjection(startIntent.getIntExtra(EXTRA_INT,-1),startIntent.getParcelableExtra(SAY));
            createVirtualDisplay();
        }catch (IllegalStateException ex){
            ex.printStackTrace();
        }
    }

    Image image = null;
    Bitmap bitmap = null;

    private void createVirtualDisplay() {
      try {
          // release the previous capture's display and reader
          if (virtualDisplay != null)
              virtualDisplay.release();
          if (imageReader != null)
              imageReader.close();
          // start capture reader
          imageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 3);
          // Frames render into the reader's surface, with callbacks delivered on mHandler's
          // thread.
          virtualDisplay = mediaProjection.createVirtualDisplay(SCREENCAP_NAME, mWidth, mHeight, mDensity, VIRTUAL_DISPLAY_FLAGS, imageReader.getSurface(), null, mHandler);
          Log.d("app", "createVirtualDisplay");
          virtualDisplay.setSurface(imageReader.getSurface());
          // A new ImageListener for each capture, so its fields start fresh.
          imageReader.setOnImageAvailableListener(new ImageListener(), mHandler);
      }catch (NullPointerException e){
          e.printStackTrace();
      }
    }

    private class ImageListener implements ImageReader.OnImageAvailableListener {

        ForkJoinPool forkJoinPool;
        int pixelStride;
        int rowPadding;
        ByteBuffer buffer = null;
        final int[] offsets = new int[8];

        @Override
        public void onImageAvailable(ImageReader imageReader) {

            int rowStride=0;



            // Takes only the newest frame and stops the projection at once, so one request yields
            // one screenshot; getMaxImages is 3 for this reader, so the stop always runs.
            image = imageReader.acquireLatestImage();
            int max = imageReader.getMaxImages();
              if (max > 0) {
                      if (mediaProjection != null) {
                           mediaProjection.stop();
                       }
              }
            try {
                  if (image != null) {
                       counter = 0;
                        Log.v("app", "height====" + image.getHeight());
                        Image.Plane[] planes = image.getPlanes();
                          pixelStride = planes[0].getPixelStride();
                          rowStride = planes[0].getRowStride();
                        buffer = planes[0].getBuffer();
                         // Rows can be wider than width times pixelStride; for example, width
                         // 1080, pixelStride 4 and rowStride 4352 give rowPadding 32 bytes. The
                         // bitmap is then 1080 + 32/4 = 1088 pixels wide, so copyPixelsFromBuffer
                         // can copy the buffer row for row.
                         rowPadding = rowStride - pixelStride * image.getWidth();
                          // The name joins Directory, the creation date's string form and the
                          // counter.
                          File file = new File(Directory + "/" + "myscreenshot_" + date + IMAGES_PRODUCED + ".png");
                         bitmap = Bitmap.createBitmap(image.getWidth() + rowPadding / pixelStride, image.getHeight(), Bitmap.Config.ARGB_8888);
                          bitmap.copyPixelsFromBuffer(buffer);
                         Canvas canvas = new Canvas(bitmap);
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);


                          try {
                              // Falls back to colorPrimary when reading the border colour throws
                              // NullPointerException.
                              paint.setColor(getResources().getColor(MainActivity.BorderColor));
                          }catch (NullPointerException e){
                              e.printStackTrace();
                              paint.setColor(getResources().getColor(R.color.colorPrimary));
                          }

                        // Border bars are 5 px on the left, 7 px at top and bottom, and a 10 px
                        // band from x = mWidth, which lands in the padding columns when the bitmap
                        // is wider than mWidth.
                        Rect left = new Rect(0,0,5,mHeight);
                        canvas.drawRect(left, paint);
                        Rect top = new Rect(0,0,mWidth+10,7);
                        canvas.drawRect(top, paint);
                        Rect right = new Rect(mWidth,0, mWidth+10,mHeight);
                        canvas.drawRect(right, paint);
                        Rect bottom = new Rect(0,mHeight-7, mWidth, mHeight);
                        canvas.drawRect(bottom, paint);

                       // If the file cannot be opened the method returns, and the finally block
                       // still closes the image and recycles the bitmap.
                       try {
                          fos = new FileOutputStream(file);
                           } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            return;
                           }
                        // The PNG format ignores the quality value of 100.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                       try {
                           fos.flush();
                          fos.close();
                       } catch (IOException e) {
                           e.printStackTrace();
                       }



                       Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle();
                               bigPictureStyle.bigPicture(bitmap);

                        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                       Intent viewIntent = new Intent();
                       viewIntent.setAction(Intent.ACTION_VIEW);



                       Uri uri;
                       // Up to API 23 a plain file Uri is used; newer versions reject file Uris
                       // handed to other apps, so a FileProvider content Uri with read permission
                       // is used instead.
                       if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                               viewIntent.setDataAndType(Uri.fromFile(file), "image/*");

                       }
                       if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M){

                           uri = FileProvider.getUriForFile(MyService2.this, "com.fensabex.sunfloawer.smartshort", file);
                           viewIntent.setDataAndType(uri, "image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                       }

                       // Fixed request code 308 with FLAG_UPDATE_CURRENT makes each new screenshot
                       // replace the previous intent's data.
                       PendingIntent p = PendingIntent.getActivity(MyService2.this, 308, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                Notification.Builder b = new Notification.Builder(MyService2.this);
                                b.setAutoCancel(true);
                                b.setTicker("Screenshot captured");
                                b.setContentTitle("FensaBex notification");
                                b.setSmallIcon(R.drawable.fensabex_notifiation);
                                b.setContentIntent(p);
                                b.setLargeIcon(bitmap);
                                b.setStyle(bigPictureStyle).build();
                                b.setContentText("Screenshot captured");
                                // Fixed id 3084, so each screenshot's notification replaces the
                                // previous one.
                                notificationManager.notify(3084, b.build());
                               Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                               vibrator.vibrate(100);

                       // Scanning makes the file visible to gallery apps; the callback only logs
                       // the result.
                       MediaScannerConnection.scanFile(MyService2.this, new String[]{file.getAbsolutePath()}, new String[]{"image/png"}, new MediaScannerConnection.OnScanCompletedListener() {
                           public void onScanCompleted(String path, Uri uri) {

                               Log.i("ExternalStorage", "Scanned" + path + ":");
                               Log.i("ExternalStorage", "-> uri" + uri);

                           }
                       });


                   }

            }catch (Exception ex){
                ex.printStackTrace();
            }finally {

                // Closes the stream even when an exception skipped the close above.
                if (fos != null){
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (image != null){
                    image.close();
                }

                // Recycled after saving to release the pixel memory.
                if(bitmap != null){
                    bitmap.recycle();
                }



            }
        }


         /**
          * Per-pixel alternative to copyPixelsFromBuffer. It reads 4 bytes at offset as R, G, B, A
          * and packs them as ARGB, so R=0x10, G=0x20, B=0x30, A=0xFF gives 0xFF102030. It steps
          * pixelStride bytes per pixel plus rowPadding at each row end, and finishes by shutting
          * down forkJoinPool, which must be set beforehand.
          */
         void bitmapCreater(){

             int pixel = 0;
             int offset = 0;
             for (int i = 0; i < image.getHeight(); i++) {
                 for (int j = 0; j < image.getWidth(); j++) {
                     pixel = 0;
                     pixel |= (buffer.get(offset) & 0xff) << 16;     // R
                     pixel |= (buffer.get(offset + 1) & 0xff) << 8;  // G
                     pixel |= (buffer.get(offset + 2) & 0xff);       // B
                     pixel |= (buffer.get(offset + 3) & 0xff) << 24; // A
                     bitmap.setPixel(j, i, pixel);
                     offset += pixelStride;
                 }
                 offset += rowPadding;
             }
             forkJoinPool.shutdown();
         }


        synchronized void row(){
            int pixel = 0;
            int offset = 0;
            Log.e("app",counter+"/"+image.getHeight()+"");
            for (int j = 0; j < image.getWidth(); j++) {
                pixel = 0;
                pixel |= (buffer.get(offset) & 0xff) << 16;     // R
                pixel |= (buffer.get(offset + 1) & 0xff) << 8;  // G
                pixel |= (buffer.get(offset + 2) & 0xff);       // B
                pixel |= (buffer.get(offset + 3) & 0xff) << 24; // A
                bitmap.setPixel(j, counter, pixel);
                offset += pixelStride;
            }

            offset += rowPadding;
            counter++;
        }
    }
    FileOutputStream fos;

    private class OrientationChangeCallback extends OrientationEventListener {

        public OrientationChangeCallback(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            synchronized (this) {
                // Only a real change in display rotation rebuilds the capture; orientation events
                // within the same rotation are ignored.
                final int rotation = display.getRotation();
                if (rotation != mRotation) {
                    mRotation = rotation;
                    try {
                        // clean up
                        if (virtualDisplay != null)
                            virtualDisplay.release();
                        // Attaches a new listener to the old reader; createVirtualDisplay then
                        // closes that reader and builds a new one.
                        if (imageReader != null)
                            imageReader.setOnImageAvailableListener(new ImageListener(), mHandler);
                        // re-create virtual display
                        createVirtualDisplay();
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Returned from onBind; MyService casts it to reach this instance.
     */
    private IBinder binder = new Localserviceclass2();

}
