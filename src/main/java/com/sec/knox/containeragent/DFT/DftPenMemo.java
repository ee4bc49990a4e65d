/*
 * Creates pen memo entries in a container memo content provider and counts entries in the plain
 * and container providers. The constructor loads two bitmaps from resources and reads the memo.xml
 * asset into memoXML. saveMemoData then builds one row from those plus a rendered thumbnail PNG
 * and a JPEG switcher image written to fixed directories, and inserts it. getUniqueFilename and
 * stringCheck produce a free, sanitized file name for the switcher image.
 */
package com.sec.knox.containeragent.DFT;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;

import com.sec.knox.containeragent.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class DftPenMemo {
    public static String AUTHORITY = "com.sec.android.widgetapp.q1_penmemo";
    public static String CONTAINER_AUTHORITY = "sec_container_1." + AUTHORITY;
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY+"/PenMemo");
    public static final Uri CONTAINER_CONTENT_URI = Uri.parse("content://" + CONTAINER_AUTHORITY+"/PenMemo");
    public String filesDir = "/mnt/sdcard/smemo";
    /**
     * Folder where buildSwitcher writes its JPEG files; created on demand.
     */
    public String ContainerfilesDir = "/mnt_1/sdcard_1/smemo";
    public Bitmap thumbnailImage;
    private final Context mContext;
    public Bitmap switcherImage;
    /**
     * Whole memo.xml asset as a string, stored as bytes in the Drawing column of each saved memo.
     */
    public String memoXML;

    public DftPenMemo(Context context) {
        mContext = context;

        thumbnailImage = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.thumbnail);
        switcherImage = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.switcher);

        prepareMemoData();
    }

    /**
     * Reads the asset one byte at a time until read returns -1. On an IOException the bytes read
     * so far are kept, so memoXML can end up empty; toString decodes with the platform default
     * charset.
     */
    protected void prepareMemoData() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        InputStream inputStream = null;
        try {
            inputStream = mContext.getAssets().open("memo.xml");
            int i = inputStream.read();
            while (i != -1) {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        memoXML = byteArrayOutputStream.toString();
    }

    /**
     * Example: index 7 gives the title Memo 007, and a 500-character content is cut to its first
     * 370 characters for both Text and Content. The thumbnail renders the index number, not the
     * content.
     */
    public void saveMemoData(int index, String content){
        ContentValues valuesdata = new ContentValues();
        valuesdata.put("Title", String.format("Memo %03d", index));
        valuesdata.put("Date", Long.valueOf(Calendar.getInstance().getTimeInMillis()));
        valuesdata.put("IsFavorite", Boolean.valueOf(false));
        valuesdata.put("IsLock", Boolean.valueOf(false));

        valuesdata.put("Drawing", memoXML.toString().getBytes());
        valuesdata.put("Text", content.length() > 370 ? content.substring(0, 370) : content);
        valuesdata.put("Tehme", Integer.valueOf(1));
        valuesdata.put("Tag", "");
        valuesdata.put("Content", content.length() > 370 ? content.substring(0, 370) : content);
        valuesdata.put("LastMode", Integer.valueOf(1));
        valuesdata.put("HasVoice", Integer.valueOf(0));

        buildThumbnail(valuesdata, String.valueOf(index), Integer.valueOf(index));
        buildSwitcher(valuesdata);

        valuesdata.put("CreateDate", Long.valueOf(Calendar.getInstance().getTimeInMillis()));
        valuesdata.put("isTemp", Boolean.valueOf(false));

        mContext.getContentResolver().insert(CONTAINER_CONTENT_URI, valuesdata);
    }

    protected void buildSwitcher(ContentValues valuesdata)
    {
        String sdFolder;
        sdFolder = "/";

        // The folder is created, with any missing parents, when it does not exist.
        File fileFolfer = new File(ContainerfilesDir, sdFolder);
        if (!fileFolfer.exists()) {
            fileFolfer.mkdirs();
        }

        String extension = "jpg";
        // The first free name is smemo_01.jpg, then smemo_02.jpg and so on; the stored value is
        // the absolute path.
        String sendFilName = getUniqueFilename(fileFolfer, "smemo", extension);
        sendFilName = fileFolfer.getAbsolutePath() + "/" + sendFilName;

        FileOutputStream switcherStream;
        try {
            switcherStream = new FileOutputStream(sendFilName);
            switcherImage.compress(
                Bitmap.CompressFormat.JPEG, 100,
                switcherStream);
            switcherStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The path is stored whether or not the write above succeeded.
        valuesdata.put("SwitcherImage", sendFilName);
    }

    /**
     * Replaces each of the characters \ / : * ? " < > | with an underscore and keeps the rest, so
     * a:b?c becomes a_b_c.
     */
    private static String stringCheck(String str)
    {
        StringBuilder strbuilder = new StringBuilder();

        for(int i = 0; i < str.length(); i++)
        {
            char curChar = str.charAt(i);
            if(curChar == '\\' || curChar == '/' || curChar == ':' || curChar == '*' ||
               curChar == '?' || curChar == '"' || curChar == '<' || curChar == '>' || curChar == '|')
                strbuilder.append('_');
            else
                strbuilder.append(curChar);
        }

        return strbuilder.toString();
    }

    /**
     * Returns null for a null folder or name. Names over 20 characters are cut to their first 19
     * (a 20-character name is kept), then sanitized. Counter i starts at 1 and is zero-padded to
     * two digits, so it tries name_01.ext, name_02.ext, up to name_100.ext and beyond, returning
     * the first name with no existing file; it never gives up.
     */
    public static String getUniqueFilename(File folder, String filename, String ext)
    {
        if(folder == null || filename == null)
            return null;

        if(filename.length() > 20)
            filename = filename.substring(0, 19);
        filename = stringCheck(filename);

        String curFileName;
        int i = 1;
        do
        {
            curFileName = String.format("%s_%02d.%s", new Object[] {
                filename, Integer.valueOf(i++), ext
            });
            File curFile = new File(folder, curFileName);
            if(!curFile.exists())
                break;
        } while(true);

        return curFileName;
    }

    /**
     * Draws text in black at size 38 on a 784 by 1210 canvas, offset 26 right and 100 down, scales
     * it to 226 by 298 and writes it as PNG to the cache folder as thumb<id>.png. The Thumb column
     * receives the bytes of that file path, not the image. Only IOException is caught.
     */
    protected void buildThumbnail(ContentValues valuesdata, String text, int id) {
        int thumbWidth = 226;
        int thumbHeight = 298;

        try {
            Bitmap offscreen = Bitmap.createBitmap(784, 1210, Bitmap.Config.ARGB_8888);
            Canvas offscreenCanvas = new Canvas(offscreen);

            TextPaint textpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textpaint.setTextSize(38);
            textpaint.setColor(Color.BLACK);

            String oneline = "\ufffd\ufffd\ufffd\ufffd";
            // Line spacing is 47 minus the height of one laid-out sample line, so each line takes
            // about 47 pixels; a measured height of 45 gives an extra 2.
            int onelineheight = (int) (47f - new DynamicLayout(oneline, textpaint,
                100, null, 1, 0, false).getHeight());

            DynamicLayout textlayout = new DynamicLayout(text, textpaint, 784,
                Layout.Alignment.ALIGN_NORMAL, 1, onelineheight, true);
            textlayout.getPaint().baselineShift = 26;

            offscreenCanvas.save();
            offscreenCanvas.translate(26, 100);
            textlayout.draw(offscreenCanvas);
            offscreenCanvas.restore();

            // This local bitmap hides the thumbnailImage field, which is left unchanged; it is
            // recycled once written.
            Bitmap thumbnailImage = Bitmap.createScaledBitmap(offscreen, thumbWidth,
                thumbHeight, true);

            String DEFAULT_APP_DIRECTORY = "/mnt_1/sdcard_1/Application/SMemo";
            String DEFAULT_APP_CACHE_DIRECTORY = DEFAULT_APP_DIRECTORY + "/cache";

            String strFilePath = DEFAULT_APP_CACHE_DIRECTORY;
            File fileFolder = new File(strFilePath);
            fileFolder.mkdirs();

            String strThumb = strFilePath + "/thumb" + new String(String.valueOf(id)) + ".png";
            valuesdata.put("Thumb", strThumb.getBytes());

            FileOutputStream out = new FileOutputStream(strThumb);

            if(out != null && thumbnailImage != null)
            {
                thumbnailImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                thumbnailImage.recycle();
            }
            out.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Counts rows of the non-container provider; returns 0 if the query yields no cursor.
     */
    public int getCount() {
        int ret = 0;
        Cursor cursor = null;

        String[] projection = { "_id" };
        cursor = mContext.getContentResolver().query(CONTENT_URI, projection, null, null, null);

        if ( cursor != null ) {
            ret = cursor.getCount();
            cursor.close();
        }

        return ret;
    }

    public int getCount2() {
        int ret = 0;
        Cursor cursor = null;
        cursor = mContext.getContentResolver().query(Uri.parse("content://com.infraware.provider.SNoteProvider/fileMgr"),
                    new String [] {"_id"}, "IsFolder=0", null, null);

        if ( cursor != null ) {
            ret = cursor.getCount();
            cursor.close();
        }

        return ret;
    }

    /**
     * true queries the container authority, false the plain one; returns 0 when there is no
     * cursor.
     */
    public int getCount(boolean isContainer) {
        int ret = 0;
        Cursor cursor = null;

        String[] projection = { "_id" };

        if(isContainer)
            cursor = mContext.getContentResolver().query(CONTAINER_CONTENT_URI, projection, null, null, null);
        else
            cursor = mContext.getContentResolver().query(CONTENT_URI, projection, null, null, null);

        if ( cursor != null ) {
            ret = cursor.getCount();
            cursor.close();
        }

        return ret;
    }

    public int getCount2(boolean isContainer) {
        int ret = 0;
        Cursor cursor = null;

        // Counts non-folder rows of the container-prefixed file-manager provider.
        cursor = mContext.getContentResolver().query(Uri.parse("content://sec_container_1.com.infraware.provider.SNoteProvider/fileMgr"),
                    new String [] {"_id"}, "IsFolder=0", null, null);

        if ( cursor != null ) {
            ret = cursor.getCount();
            cursor.close();
        }

        return ret;
    }
}
