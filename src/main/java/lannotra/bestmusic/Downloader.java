/*
 * Turns a search result link into a queued mp3 download over several network steps. The
 * constructor stores the activity and page url in static fields and starts CaptchaLoader, which
 * loads the page with App.cookies. If the page shows a captcha image, its bytes go to
 * activity.enableDialog; otherwise URLGetter extracts the file link from the page script and hands
 * it to download, which queues it with DownloadManager and retries it if it fails. After the user
 * answers, CaptchaChecker posts the code and, on success, builds a new Downloader for the same
 * url, so the whole flow runs again.
 */
package lannotra.bestmusic;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.jsoup.Connection;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class Downloader {
	/**
	 * activity, url and id are static so the static CaptchaChecker can reach them; each new
	 * Downloader overwrites them, so only the latest values are seen.
	 */
	private static MainActivity activity;
	/**
	 * URLGetter.onPostExecute compares its result to this field by reference, so this exact
	 * instance must be returned.
	 */
	private final String ERROR_URL = "error_url";
	private static final String ERROR_CAPTCHA = "error_captcha";
	private static String checkUrl = "http://m.beemp3.com/chk_cd.php?id=";
	private Document downloadDoc;
	private static String url;
	private static String id;
	/**
	 * Counts requeues of a failed or paused download; it caps retries at 5 and limits the hint and
	 * timeout toasts to the first attempt.
	 */
	private int retries = 0;

	Downloader(MainActivity activity, String url) {
		Downloader.activity = activity;
		Downloader.url = url;

		new CaptchaLoader().execute();
	}

	private class CaptchaLoader extends AsyncTask<String, Void, byte[]> {
		@Override
		protected void onPreExecute() {
			activity.setProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected byte[] doInBackground(String... params) {
			try {
				// Without cookies nothing is fetched and the method returns null, which is shown
				// as a captcha error.
				if (App.cookies != null) {
					Connection.Response downloadResp = Jsoup.connect(url).timeout(10000)
							.cookies(App.cookies).referrer(url).execute();

					downloadDoc = downloadResp.parse();
					Elements captcha = downloadDoc.getElementsByAttributeValue(
							"id", "image_c");
					if (captcha.size() != 0) {
						String captchaLink = captcha.first().attr("abs:src");
						// The captcha id is the query value between file= and &song; the +5 skips
						// file=, so ...?file=123&song=x gives 123.
						id = url.substring(url.indexOf("file=") + 5,
								url.indexOf("&song"));
						Connection.Response captchaImage = Jsoup.connect(captchaLink)
								.timeout(10000).cookies(App.cookies)
								.ignoreContentType(true).referrer(url)
								.execute();
						return captchaImage.bodyAsBytes();
					}
					// An empty array means the page has no captcha, and onPostExecute goes
					// straight to URLGetter; null means the load failed.
					return new byte[0];
				}

			} catch (HttpStatusException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(byte[] result) {
			activity.setProgressBarIndeterminateVisibility(false);
			if (result != null) {
				if (result.length == 0) {
					new URLGetter().execute();
				} else {
					activity.enableDialog(result);
				}
			} else {
				Toast.makeText(activity, R.string.error_captcha,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class URLGetter extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			activity.setProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				// Reads the page that CaptchaLoader stored in downloadDoc, so it must run after
				// that load on the same instance.
				String html = downloadDoc.outerHtml();
				// The +9 skips var url=' and the -1 drops the character before the next semicolon;
				// a span of one character or less falls through to the second method.
				int mp3LinkStart = html.lastIndexOf("var url='") + 9;
				int mp3LinkEnd = html.indexOf(";", mp3LinkStart) - 1;
				if (mp3LinkEnd - mp3LinkStart > 1) {
					return html.substring(mp3LinkStart, mp3LinkEnd);
				}

				// The link prefix starts 14 characters past the second window.open found after
				// index 1 and ends at the next quote.
				int mp3LinkStart1 = html.indexOf("window.open",
						html.indexOf("window.open", 1) + 1) + 14;
				int mp3LinkEnd1 = html.indexOf("'", mp3LinkStart1);
				String mp3Link = html.substring(mp3LinkStart1, mp3LinkEnd1);

				// Splits the naxer() body on newlines: the first two lines give integers read
				// between = and ;, and the third gives a comma-separated list after [; for
				// example, values 6 and 3 select list entry 2, which is appended to the prefix.
				int naxerStart = html.indexOf("naxer()") + 12;
				int naxerEnd = html.indexOf("];", naxerStart);

				String naxer = html.substring(naxerStart, naxerEnd);
				StringTokenizer st = new StringTokenizer(naxer, "\n");
				ArrayList<String> tokens = new ArrayList<String>();
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					tokens.add(token);
				}

				String token1 = tokens.get(0);
				int param1 = Integer.parseInt(token1.substring(
						token1.indexOf("=") + 1, token1.indexOf(";")));

				String token2 = tokens.get(1);
				int param2 = Integer.parseInt(token2.substring(
						token2.indexOf("=") + 1, token2.indexOf(";")));

				String token3 = tokens.get(2);
				token3 = token3.substring(token3.indexOf("[") + 1);
				st = new StringTokenizer(token3, ",");
				tokens = new ArrayList<String>();
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					tokens.add(token);
				}

				// Redirects are off so this response's Refresh header can be read; the text after
				// its first seven characters is the file url, and a missing header gives
				// ERROR_URL.
				Connection.Response mp3 = Jsoup
						.connect("http://m.beemp3.com/" + mp3Link
								+ tokens.get(param1 / param2))
						.cookies(App.cookies).followRedirects(false)
						.referrer(url).execute();
				String refresh = mp3.header("Refresh");
				return refresh != null ? refresh.substring(7) : ERROR_URL;
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Any IOException, network failure included, ends here, and null is shown as a network
			// error.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			activity.setProgressBarIndeterminateVisibility(false);
			if (result == null) {
				Toast.makeText(activity, R.string.error_network,
						Toast.LENGTH_SHORT).show();
			} else if (result == ERROR_URL) {
				Toast.makeText(activity, R.string.error_file_deleted,
						Toast.LENGTH_SHORT).show();
			} else {
				download(result);
			}
		}
	}

	private void download(final String url) {
		if (retries == 0) {
			Toast.makeText(activity, R.string.download_hint, Toast.LENGTH_SHORT)
					.show();
		}
		// The file is saved in App.dir under the url's last path segment.
		Uri uri = Uri.parse(url);
		String filename = uri.getLastPathSegment();

		DownloadManager.Request r = new DownloadManager.Request(uri);
		r.setDestinationUri(Uri.fromFile(new File(App.dir, filename)));
		r.setMimeType("audio/mpeg");

		final DownloadManager dm = (DownloadManager) activity
				.getSystemService(Context.DOWNLOAD_SERVICE);
		final long downloadID = dm.enqueue(r);
		// Checks the status once, five seconds after enqueueing; a failed or paused download is
		// queued again through download, with up to five retries, and each retry starts its own
		// checker thread.
		Thread checkStatus = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(5000);
					// A looper is prepared because showing a Toast needs one on the calling
					// thread.
					Looper.prepare();
					Cursor c = dm.query(new DownloadManager.Query()
							.setFilterById(downloadID));
					// A download the user removed meanwhile has no row and is not retried.
					if (c.moveToFirst()) {
						int status = c.getInt(c
								.getColumnIndex(DownloadManager.COLUMN_STATUS));
						if ((status == DownloadManager.STATUS_FAILED || status == DownloadManager.STATUS_PAUSED)
								&& retries < 5) {
							if (retries == 0) {
								Toast.makeText(activity, R.string.error_timeout,
										Toast.LENGTH_SHORT).show();
							}
							retries++;
							download(url);
						}
					}
					c.close();
					// The looper runs as long as the longest toast shows, then quits.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Looper.myLooper().quit();
						}
					}, 3500);
					Looper.loop();
					Looper.myLooper().quit();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		checkStatus.start();
	}

	/**
	 * Being static, it reaches the page state only through the static activity, url and id left by
	 * the last Downloader and CaptchaLoader.
	 */
	public static class CaptchaChecker extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			activity.setProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Sends the captcha id and the user's code from params[0]; a response body
				// starting with Done means the code was accepted.
				Connection.Response checkResp = Jsoup.connect(checkUrl + id + "&code=" + params[0])
						.cookies(App.cookies)
						.followRedirects(true).referrer(url).execute();
				if (checkResp.body().startsWith("Done")) {
					// Once the captcha is accepted, onPostExecute restarts the flow from the page
					// load using the stored url, which is the result.
					return url;
				} else {
					return ERROR_CAPTCHA;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			activity.setProgressBarIndeterminateVisibility(false);
			// A null result means a network error, which shows no toast.
			if (result != null && result == ERROR_CAPTCHA) {
				Toast.makeText(activity, R.string.error_wrong_captcha,
						Toast.LENGTH_SHORT).show();
			} else if (result != null) {
				new Downloader(activity, result);
			}
		}
	}
}
