/*
 * Holds one history record in public fields, along with a display string for its time.
 */
package ui.test;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class HistoryEntry {

	private static final Format dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );

	public int index;
	public final String formattedTime;
	public Long timestamp;
	public String title;
	public String detail;
	public String source;
	public String owner;
	public String status;

	public HistoryEntry(
			final int index,
			final long timestamp,
			final String title,
			final String detail,
			final String source,
			final String owner,
			final String status ) {
		super();

		this.index = index;
		this.timestamp = timestamp;
		// A timestamp of 0 shows a dashed placeholder. Any other value is formatted here, once, in
		// the default time zone, so a later change to timestamp leaves formattedTime as it was.
		if( timestamp == 0 ) {
			formattedTime = "----------------------";
		}else {
			formattedTime = dateFormat.format( new Date( timestamp ) );
		}
		this.title = title;
		this.detail = detail;
		this.source = source;
		this.owner = owner;
		this.status = status;
	}
}
