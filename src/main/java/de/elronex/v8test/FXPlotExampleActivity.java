package de.elronex.v8test;

import android.os.Bundle;
import android.webkit.WebView;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * Shows the "json" extra {"name":"fxplot","title":"...","points":[[x,y],...]} as a line graph.
 */
public class FXPlotExampleActivity extends BaseActivity {
	private static final int WIDTH = 400;
	private static final int HEIGHT = 300;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JsonObject json = (JsonObject) getIntent().getSerializableExtra("json");
		WebView webView = new WebView(this);
		webView.loadDataWithBaseURL(null, toHtml(json), "text/html", "UTF-8", null);
		setContentView(webView);
	}

	/**
	 * The points are scaled to fill the view box, y pointing up. They are also kept in the page
	 * as JSON in the script element with id "points".
	 */
	private static String toHtml(JsonObject json) {
		JsonArray points = json.get("points").asArray();
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (JsonValue point : points) {
			double x = point.asArray().get(0).asDouble();
			double y = point.asArray().get(1).asDouble();
			minX = Math.min(minX, x);
			maxX = Math.max(maxX, x);
			minY = Math.min(minY, y);
			maxY = Math.max(maxY, y);
		}
		// A range of zero, as with a single point, would divide by zero.
		double rangeX = maxX > minX ? maxX - minX : 1;
		double rangeY = maxY > minY ? maxY - minY : 1;
		StringBuilder polyline = new StringBuilder();
		for (JsonValue point : points) {
			polyline.append((point.asArray().get(0).asDouble() - minX) / rangeX * WIDTH).append(',')
					.append(HEIGHT - (point.asArray().get(1).asDouble() - minY) / rangeY * HEIGHT).append(' ');
		}
		String title = json.getString("title", "").replace("&", "&amp;").replace("<", "&lt;");
		return "<html><body><h3>" + title + "</h3>"
				+ "<svg viewBox=\"0 0 " + WIDTH + " " + HEIGHT + "\" width=\"100%\">"
				+ "<polyline fill=\"none\" stroke=\"blue\" points=\"" + polyline + "\"/></svg>"
				+ "<script type=\"application/json\" id=\"points\">" + points + "</script>"
				+ "</body></html>";
	}
}
