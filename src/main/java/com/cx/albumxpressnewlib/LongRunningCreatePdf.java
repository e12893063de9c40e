/*
 * Renders the selected images of a list into a PDF, one image per page, on a background thread,
 * while a non-cancelable progress dialog shows page progress. When done, it reports the result to
 * the Context that launched it. doInBackground first deletes any old file at the target path,
 * builds the shared mPdfDocument in createPdf, then writes and closes it. onPostExecute dismisses
 * the dialog and hands back the success flag and the path. PDF work only happens on KitKat and
 * later; on older releases mPdfDocument stays null and the task reports failure.
 */
package com.cx.albumxpressnewlib;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

class LongRunningCreatePdf extends AsyncTask<String,String,Boolean>
{
    private ProgressDialog mProgressDlg;
    private Context mContext;
    private PdfDocument mPdfDocument = null;
    private ArrayList<ImageData> mSelectedImageArrayList;
    private String mPdfFilePath = "";
    private LongRunningCreatePdfHandler mHandler;

    public LongRunningCreatePdf(Context context,ArrayList<ImageData> selectedImageArrayList,String pdfFilePath)
    {
        mContext = context;
        mSelectedImageArrayList = selectedImageArrayList;
        // Throws ClassCastException unless the Context implements LongRunningCreatePdfHandler,
        // which onPostExecute relies on for the completion callback.
        mHandler = (LongRunningCreatePdfHandler)context;
        mPdfFilePath = pdfFilePath;
        mProgressDlg = new ProgressDialog(context);
        mProgressDlg.setMessage("Generating PDF..");
        mProgressDlg.setIndeterminate(true);
        mProgressDlg.setCancelable(false);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        mProgressDlg.show();
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        boolean success = false;
        // An earlier PDF at this path is removed even if this run fails before anything is
        // written.
        if (new File(mPdfFilePath).exists()) new File(mPdfFilePath).delete();

        success = createPdf();

        if (success)
        {

            try
            {
                // On releases before KitKat, createPdf can return true while the document is still
                // null, so this check turns that case into failure.
                if (mPdfDocument != null)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    {
                        // Overwrites the file at mPdfFilePath; an IOException from opening,
                        // writing or closing drops to the catch and reports failure.
                        FileOutputStream pdfOutputStream = new FileOutputStream(mPdfFilePath);
                        mPdfDocument.writeTo(pdfOutputStream);
                        pdfOutputStream.close();
                        success = true;
                    }
                }
                else success = false;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                success = false ;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                // Once created, the document is closed on both the success and the failure branch,
                // whether or not writing worked.
                if (mPdfDocument != null) mPdfDocument.close();
            }

        }
        else if (mPdfDocument != null) mPdfDocument.close();
        return success;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

        try
        {
            // values[0] is the page text from createPdf, such as " Page 2/5"; if anything here
            // throws, the exception is printed and the previous message stays.
            String progressPercent = values[0];

            mProgressDlg.setMessage("Please wait generating PDF... \n"  + progressPercent);
        }catch (Exception ex){ex.printStackTrace();}
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        mProgressDlg.dismiss();

        // Runs on the main thread after the dialog is gone. success is false before KitKat, when
        // no image is selected, or on a write error.
        mHandler.LongRunningCreatePdfComplete(success,mPdfFilePath);
    }

    private boolean createPdf()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            mPdfDocument = new PdfDocument();
        }

        int pageNumber = 1;
        // Only items whose mIsSelected flag is set become pages, in their list order.
        ArrayList<ImageData> pdfArrayList = new ArrayList<ImageData>();
        for (ImageData item : mSelectedImageArrayList)
        {
            if (item.mIsSelected) pdfArrayList.add(item);
        }

        if (pdfArrayList.isEmpty()) return false;

        for (ImageData item : pdfArrayList)
        {
            // pageNumber only advances for images that decode, so skipped files leave no gap. With
            // 5 selected and the second unreadable, the pages are numbered 1 to 4 and progress
            // shows "Page 2/5" twice.
            publishProgress(" Page "+(pageNumber)+"/"+ pdfArrayList.size() );
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
                bitmapFactoryOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(item.mImagePath, bitmapFactoryOptions);
                int bitmapHeight = bitmapFactoryOptions.outHeight;
                int bitmapWidth = bitmapFactoryOptions.outWidth;
                // The requested size equals the file's own size, so calculateInSampleSize returns
                // 1 and the image is decoded at full resolution.
                Bitmap loadedBitmap = decodeSampledBitmapFromFile(item.mImagePath,bitmapWidth,bitmapHeight);
                // A missing or undecodable file is left out of the PDF.
                if (loadedBitmap == null) continue;
                // Scales to the bounds read from the file; after a full-resolution decode this
                // leaves the size unchanged.
                loadedBitmap = Bitmap.createScaledBitmap(loadedBitmap, bitmapWidth, bitmapHeight, true);


                // The rect runs from 10 to size plus 20, so its width and height are the image
                // size plus 10: an 800x600 image gives an 810x610 page.
                Rect pageRect = new Rect(10 , 10 , loadedBitmap.getWidth() + 20 ,loadedBitmap.getHeight() + 20);
                Bitmap pageBitmap = Bitmap.createBitmap(pageRect.width(),pageRect.height(), Bitmap.Config.ARGB_8888);

                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageRect.width(), pageRect.height(), pageNumber).create();
                PdfDocument.Page page = mPdfDocument.startPage(pageInfo);

                Canvas pageCanvas = page.getCanvas();
                Canvas pageBitmapCanvas = new Canvas(pageBitmap);
                Paint paint = new Paint();
                paint.setColor(mContext.getResources().getColor(R.color.colorPrimaryDark));
                // Drawing at (10,10) leaves a 10-pixel margin on the left and top only, because
                // the page bitmap is just 10 pixels larger than the image.
                pageBitmapCanvas.drawBitmap(loadedBitmap, 10,10,paint);
                // The page canvas has the pageInfo size, the same as pageBitmap, so x and y come
                // out as 0.
                int x = (pageCanvas.getWidth() -  pageBitmap.getWidth()) / 2;
                int y = (pageCanvas.getHeight() -  pageBitmap.getHeight()) / 2;
                pageCanvas.drawBitmap(pageBitmap,x,y,paint);
                pageBitmap.recycle();


                // Each startPage must be matched by finishPage before the next page is started or
                // the document is written.
                mPdfDocument.finishPage(page);
            }

            pageNumber++;
        }

        return true;
    }

    private Bitmap decodeSampledBitmapFromFile(String filePath, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    private int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Only shrinks when the image exceeds the request on some side. For example, 4000x3000
        // against 1000x1000 gives a width ratio of 4 and a height ratio of 3, and the smaller
        // value, 3, is used so neither side falls below the request.
        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float)height / reqHeight);
            final int widthRatio = Math.round((float)width / reqWidth);

            // Choose the smallest rounded ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }


    /**
     * Implemented by the Context that starts the task; it is called once, on the main thread, with
     * the outcome and the target path.
     */
    public interface LongRunningCreatePdfHandler
    {
        void LongRunningCreatePdfComplete(Boolean success,String pdfFilePath);
    }
}
