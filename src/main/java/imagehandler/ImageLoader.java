package imagehandler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;

import methods.gmc;

/**
 * Shows the picture at a link in an ImageView. The file is kept in gmc.spics, named from the
 * link, decoded scaled down to about gmc.REQUIRED_SIZE and set on the UI thread. An empty or
 * unreachable link leaves the view as it is.
 */
public class ImageLoader {

	Context context;

	public ImageLoader(Context context) {
		this.context = context;
	}

	public void DisplayImage(String url, ImageView view, int n) {
		if (url == null || url.trim().length() == 0)
			return;
		new LoadImage(view).execute(url, String.valueOf(n));
	}

	class LoadImage extends AsyncTask<String, Void, Bitmap> {
		ImageView view;

		LoadImage(ImageView view) {
			this.view = view;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			gmc.create_folders();
			String fileName = String.valueOf(params[0].hashCode());
			gmc.DownloadFromUrl(params[0], fileName, params[1]);
			File f = new File(gmc.spics + fileName);
			if (!f.exists())
				return null;
			// Reads the size first, then halves until one more halving would go below
			// REQUIRED_SIZE.
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(f.getPath(), o);
			int scale = 1;
			while (o.outWidth / scale / 2 >= gmc.REQUIRED_SIZE && o.outHeight / scale / 2 >= gmc.REQUIRED_SIZE)
				scale *= 2;
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			return BitmapFactory.decodeFile(f.getPath(), o2);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null)
				view.setImageBitmap(bitmap);
		}
	}
}
