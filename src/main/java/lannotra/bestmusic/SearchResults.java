/*
 * Fetches search results for one query page by page, scraping an MP3 search page with Jsoup on an
 * AsyncTask, and keeps every fetched row in this list. The constructor starts page 1, and loadMore
 * starts the next page only when no fetch is running and the last page was not empty. Each
 * finished page is first handed to the connected receiver and then appended here. The flags
 * loading and hasMore and the counter nextPage are changed only in onPreExecute and onPostExecute.
 */
package lannotra.bestmusic;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchResults extends ArrayList<TrackDescriptor> {
	private static final long serialVersionUID = 1690325262015086197L;
	/**
	 * The URL-encoded query and "&p=" with the page number are appended to this base.
	 */
	private static String url = "http://m.beemp3.com/index.php?q=";
	private TracklistLoader loader;
	private final String TAG = "SearchResults";
	/**
	 * Page numbers start at 1; the counter advances only after a fetch that returned a list.
	 */
	private int nextPage = 1;
	private String query;
	private TrackDescriptorReceiver receiver;
	/**
	 * Cleared after an empty page, which ends paging for good.
	 */
	private boolean hasMore = true;

	public SearchResults(String query) {
		super();
		this.query = query;
		loader = new TracklistLoader();
		loader.execute();
	}

	public SearchResults(String query, TrackDescriptorReceiver r) {
		// execute runs onPreExecute before the receiver is assigned here, so the spinner for page
		// 1 is turned on by the receiver's own onConnect.
		this(query);
		receiver = r;
		r.onConnect(this);
	}

	public void loadMore() {
		if (!loading && hasMore) {
			loader = new TracklistLoader();
			loader.execute();
		}
	}

	public void setReceiver(TrackDescriptorReceiver r) {
		receiver = r;
		Log.i(TAG, "Receiver connected\ncurrent size " + size());
		r.onConnect(this);
		// With no load pending, the spinner shown by onConnect is hidden.
		if (!loading) {
			r.onEnd();
		}
	}

	/**
	 * Blocks overlapping fetches in loadMore.
	 */
	private boolean loading = false;

	public void cancel() {
		// cancel(true) may interrupt the running fetch, and a cancelled task calls onCancelled
		// rather than onPostExecute.
		loader.cancel(true);
	}

	public class TracklistLoader extends
			AsyncTask<Void, Void, ArrayList<TrackDescriptor>> {
		@Override
		protected void onPreExecute() {
			loading = true;
			if (receiver != null) {
				receiver.onStart();
			}
		}

		@Override
		protected ArrayList<TrackDescriptor> doInBackground(Void... params) {
			try {
				ArrayList<TrackDescriptor> ret = new ArrayList<TrackDescriptor>();
				Connection.Response resp = Jsoup
						.connect(
								url + URLEncoder.encode(query, "UTF-8")
										+ "&p=" + nextPage).timeout(10000)
						.execute();
				// Each search response's cookies replace App.cookies.
				App.cookies = resp.cookies();
				Document doc = resp.parse();
				// Titles and stat blocks are paired by index, and the first child of stat block i
				// supplies the duration text stored as the description.
				Elements songs = doc.getElementsByAttributeValue("class",
						"a-result-title");
				Elements songParams = doc.getElementsByAttributeValue("class",
						"r-item-stat");

				for (int i = 0; i < songs.size(); i++) {
					Element e = songs.get(i);
					String name = e.text();
					// Cuts the title at its last "mp3", e.g. "Song mp3" gives "Song "; a title
					// without it stays whole.
					if (name.contains("mp3"))
						name = name.substring(0, name.lastIndexOf("mp3"));
					String link = e.attr("abs:href");
					String duration = songParams.get(i).child(0).text();
					// The four-argument constructor makes these rows clickable.
					ret.add(new TrackDescriptor(name, duration, link, false));
				}
				return ret;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// On a failed fetch the list, nextPage and hasMore stay unchanged.
			return null;
		}

		@Override 
		protected void onPostExecute(ArrayList<TrackDescriptor> result) {						
			loading = false;
			// Every finished fetch hides the spinner; after a failed one, loadMore asks for the
			// page again.
			if (receiver != null)
				receiver.onEnd();
			if (result != null) {
				if (result.size() == 0) {				
					hasMore = false;
					// Only an empty first page gets a non-clickable placeholder row that names the
					// query.
					if (nextPage == 1) {					
						result.add(new TrackDescriptor("Nothing found for \"" + query + "\"", "", "", false, false));
					}
				}
				nextPage++;
				// The receiver gets the page before it is added here.
				if (receiver != null)
					receiver.onResult(result);
				addAll(result);
			}
		}
	}
}
