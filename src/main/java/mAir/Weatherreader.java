/*
 * Shows an air-quality report on a form. A background thread creates a table of download job slots
 * and a timer, then queues the start URL as job 0. Every 100 ms the timer calls OnTimer, which
 * starts queued jobs, reports failed ones and hands finished ones to weatherparser. Downloads run
 * inside that timer call and block it. Each body is saved to a file named from a hash of the URL,
 * and gotourl uses the same name to skip the network when the file already exists. Back sets
 * abort_flag, clears the jobs and returns to the start screen.
 */
package mAir;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;

public class Weatherreader extends Form implements CommandListener, Runnable {

	mAir_2 app;
	/**
	 * Progress text for the current download, written under this object's lock: "Request", a size
	 * from buildsizestring, a failure text, or null when the transfer ends.
	 */
	String global_download_state = null;
	boolean JANLOG = false;
	/**
	 * When set, a redirect Location has every "https" replaced by "http".
	 */
	boolean https_to_http = false;
	/**
	 * When set, requests carry a fixed User-Agent header.
	 */
	boolean add_agent = false;
	private Command commandselect;
	private Command mBackCommand;

	private String start_page = "";
	private boolean b;
	/**
	 * Upper bound on jobs counted by waiting_jobs (LOADING or DONE) before OnTimer holds back
	 * another LOAD job.
	 */
	static int MAX_JOBS_ACTIVE = 5;
	/**
	 * Highest slot index the job loops visit; they test with <=, so the value 1 covers slots 0 and
	 * 1.
	 */
	int max_jobs_in_array = 1;

	static int REAL_MAX_JOBS = 500;

	static int STATE_NOTUSED = 0; // job is not used
	static int STATE_LOAD = 1;
	static int STATE_LOADING = 2;
	static int STATE_FAILED = 3;
	static int STATE_DONE = 4;
	static int STATE_PARSING = 5; // currently parsing the job, only for html
	static int STATE_DISPLAY_IT = 6; // parsed and displayed

	static int TYPE_HTML = 1;

	public String current_url = "";

	/**
	 * Volatile because the UI thread sets it from commandAction while the download loop on the
	 * timer thread polls it between reads.
	 */
	public volatile boolean abort_flag = false;

	int[] day_array = new int[10]; // first day in each long row in a group
	int[] month_array = new int[10]; // month in each long row in a group
	int y_cor = 0;

	String baseurl = "";
	String serverurl = "";

	/**
	 * Slots stay null until init_all fills them, so the job methods need init_all to have run
	 * first.
	 */
	jobs[] todolist = new jobs[REAL_MAX_JOBS];
	static int HTML_JOB = 0; // own job number for html

	public StringBuffer st_buf = null;

	Timer mytimer = null;

	// Global constants

	// -------------------------------------------------------------
	// COLOR
	// -------------------------------------------------------------
	/**
	 * RGB white colour.
	 */
	public static final int WHITE = 0x00FFFFFF;

	/**
	 * RGB red colour.
	 */
	public static final int RED = 0x00FF0000;

	/**
	 * RGB blue colour.
	 */
	public static final int BLUE = 0x000000FF;

	/**
	 * RGB green colour.
	 */
	public static final int GREEN = 0x0000FF00;

	/**
	 * RGB yellow colour.
	 */
	public static final int YELLOW = 0x00FFFF00;

	/**
	 * RGB black colour.
	 */
	public static final int BLACK = 0x00000000;

	/**
	 * RGB grey colour.
	 */
	public static final int GREY = 0x00808080;

	public int color_bg = WHITE;

	public int screen_width = 320;
	public int screen_height = 320;

	public int selectedHyperlink = -1; // -1 means none selected
	public int hyperlinkId = 0;

	String titlename = null;

	Image image_clear = null;

	/**
	 * Escapes '<', '>', space and every non-ASCII character, the last as the %XX of its UTF-8
	 * bytes, so "a b<c" becomes "a%20b%3Cc" and an a with umlaut becomes "%C3%A4". Every other
	 * character passes through unchanged.
	 */
	private static String urlEncode(String sUrl) {
		StringBuffer urlOK = new StringBuffer();
		for (int i = 0; i < sUrl.length(); i++) {
			char ch = sUrl.charAt(i);
			switch (ch) {
			case '<':
				urlOK.append("%3C");
				break;
			case '>':
				urlOK.append("%3E");
				break;
			case ' ':
				urlOK.append("%20");
				break;
			default:
				if (ch > 127) {
					try {
						String hex = bytesToHex(String.valueOf(ch).getBytes("UTF-8"));
						for (int k = 0; k < hex.length(); k += 2)
							urlOK.append('%').append(hex.substring(k, k + 2));
					} catch (Exception e) {
						urlOK.append(ch);
					}
				} else
					urlOK.append(ch);
				break;
			}
		}
		return urlOK.toString();
	}

	public Weatherreader(mAir_2 app, String city, String country, String url) {
		super(city); // title

		// The constructor title is the city; update_title replaces it with this text on each timer
		// tick.
		titlename = country + " - " + city;

		this.app = app;

		start_page = urlEncode(url);

		System.out.println("Browser start " + start_page);

		screen_width = this.getWidth();
		screen_height = this.getHeight();

		mBackCommand = new Command("Back", Command.BACK, 0);
		this.addCommand(mBackCommand);

		this.setCommandListener(this);
		
		// A missing resource leaves image_clear null.
		try {
			image_clear = Image.createImage("/13-clear.png");
		} catch (IOException ioe) {
			if (JANLOG)
				System.out.println("ERROR-a done nofile "+ioe.getMessage() );
		}
		

	}

	/**
	 * Loads the resource "/" + t + ".png", e.g. t = "13-clear" gives "/13-clear.png"; an
	 * IOException gives null.
	 */
	public Image symbol_small_Lookup(String t) {
		try {
			return Image.createImage("/"+t+".png");
		} catch (IOException ioe) {
			if (JANLOG)
				System.out.println("ERROR done nofile "+ioe.getMessage() );
			return null;
		}

	}

	/**
	 * Must run before any job method: it fills all 500 slots with NOTUSED jobs and starts the
	 * timer that drives OnTimer every 100 ms after a 100 ms delay.
	 */
	void init_all() {
		int i;
		System.out.println("init_all 1");
		for (i = 0; i < REAL_MAX_JOBS; i++) {
			todolist[i] = new jobs();
			todolist[i].state = STATE_NOTUSED;
		}

		mytimer = new Timer();
		TimerTask myTask = new WeatherTimerTask(this);
		// every 1/10th of a second
		mytimer.scheduleAtFixedRate(myTask, 100, 100);

	}

	/**
	 * Sets every visited slot to NOTUSED; slots holding a connection that are not LOADING get it
	 * closed first, and a close failure is only logged.
	 */
	public void kill_all_jobs() {
		int i;
		if (JANLOG)
			System.out.println("kill_all_jobs " + max_jobs_in_array);
		for (i = 0; i <= max_jobs_in_array; i++) {
			if ((todolist[i].state != STATE_LOADING)
					&& (todolist[i].webRequest != null)) {
				if (JANLOG)
					System.out.println("kill_#  " + i);
				try {
					todolist[i].webRequest.close();

				} catch (IOException ioe) {
					System.out.println("kill_all_jobs close failed");
				}

			}
			todolist[i].state = STATE_NOTUSED;
		}
	}

	/**
	 * Queues the URL as job 0, but only when job 0 is idle or already displayed; a call while a
	 * page is loading or parsing is ignored.
	 */
	public void gotourl(String astring) {
		current_url = astring;

		if ((todolist[HTML_JOB].state == STATE_NOTUSED)
				|| (todolist[HTML_JOB].state == STATE_DISPLAY_IT)) {
			kill_all_jobs();

			abort_flag = false;
			if (current_url.startsWith("http") == false) {
				current_url = "http://" + current_url;
			}
			max_jobs_in_array = 1;
			todolist[HTML_JOB].url = current_url;
			todolist[HTML_JOB].typer = TYPE_HTML;

			// Same name as do_http_request saves under, so an earlier download of this URL is
			// reused: the job goes straight to DONE and OnTimer parses the file without a request.
			String tmpff = Weatherreader.GetHashString(current_url) + ".html";
			if (app.fileexist(tmpff) == true) {
				if (JANLOG)
					System.out.println("is in cache");

				todolist[HTML_JOB].filename = tmpff;
				todolist[HTML_JOB].state = STATE_DONE;
			} else {
				todolist[HTML_JOB].state = STATE_LOAD;
			}

		}
	}

	/**
	 * Runs run() on a new thread so the slot table and timer are set up off the caller's thread.
	 */
	public void start() {
	
		Thread thread = new Thread(this);
		try {
			thread.start();
		} catch (Exception ex) {
		}

	}

	// new thread, start here
	public void run() {
		init_all();
		gotourl(start_page);
	}

	/**
	 * Cancelling the timer ends future OnTimer calls; then the app's start screen is shown.
	 */
	public void stop() {
		if (JANLOG)
			System.out.println("weatherreader stop");
		if (mytimer != null) {
			mytimer.cancel();
		}

		mAir_2.show_start_screen(app);

	}

	/**
	 * Shows t in an informational alert that stays until dismissed, replacing this form on the
	 * display.
	 */
	void MessageBoxShow(String t) {
		if (JANLOG)
			System.out.println("MessageBoxShow" + t);
		Alert alert = new Alert("Mocha Air", t, null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		app.display.setCurrent(alert);

	}

	/**
	 * The form is marked displayed only if st_buf holds more than one character; otherwise job 0
	 * stays NOTUSED, and either state lets gotourl accept a new URL.
	 */
	void abort_connection() {
		abort_flag = true;
		kill_all_jobs();
		// only display the screen when have some data
		if ((st_buf != null) && (st_buf.length() > 1)) {
			todolist[HTML_JOB].state = STATE_DISPLAY_IT;
		}
		MessageBoxShow("Download has been aborted");
	}

	// ---------------------------
	// Handling Jobs
	// ---------------------------

	public boolean is_job_active() {

		// Only job 0 is checked; any state but NOTUSED counts as active.
		if (todolist[HTML_JOB].state == STATE_NOTUSED)
			return (false);
		return (true);

	}

	// return how many are waiting, or are loading
	int waiting_jobs() {
		int i;
		int waitcounter = 0;
		// DONE jobs still count, since their file has not been parsed yet.
		for (i = 0; i <= max_jobs_in_array; i++) {
			if ((todolist[i].state == STATE_LOADING)
					|| (todolist[i].state == STATE_DONE))
				waitcounter++;

		}
		return (waitcounter);
	}

	private void update_title() {
		setTitle(titlename);
	}

	// Every X ms. check the job list..
	final void OnTimer() {

		int job = 0;
		// Reapplies the country - city title on every tick.
		update_title();

		// The three state checks run one after another in the same pass, so a job that start_job
		// leaves DONE or FAILED is handled in this same tick.
		for (job = 0; job <= max_jobs_in_array; job++) {
			if (todolist[job].state == STATE_LOAD) {
				if (waiting_jobs() < Weatherreader.MAX_JOBS_ACTIVE) {
					// Job 0 may always start; other jobs wait until job 0 has been displayed.
					if((job == HTML_JOB) ||
							(todolist[HTML_JOB].state == STATE_DISPLAY_IT)	
					){
					// Set before start_job because the download blocks this timer thread until it
					// ends.
					todolist[job].state = STATE_LOADING;
					if (JANLOG)	System.out.println("ontimer b3");
					start_job(job);
					}
				}
			}
			if (todolist[job].state == STATE_FAILED) { // look for failed jobs and
										// act on them as needed
				if (JANLOG)
					System.out.println("job failed job no " + job);

				// Reset first so the failure is reported once and gotourl can accept a new URL.
				todolist[job].state = STATE_NOTUSED;

				if (todolist[job].typer == TYPE_HTML) {

						// A result of 0 picks the message about refused network access; any other
						// value gives the general one.
						int j = app.checkPermission("javax.microedition.io.Connector.http");
						if (j == 0) {
							MessageBoxShow("Cannot load the Weather page. You have selected not to allow this App network access. To enable access, restart the App");
						} else {
							MessageBoxShow("Cannot load the Weather page...");
						}
					
					
				}
			}
			if (todolist[job].state == STATE_DONE) {
				if (JANLOG)
					System.out.println("ontimer  STATE_DONE");
				if (todolist[job].typer == TYPE_HTML) {
					if (JANLOG)
						System.out.println("ontimer  STATE_DONE HTML " + job);
					// PARSING keeps gotourl from replacing job 0 while the form is being built.
					todolist[job].state = STATE_PARSING;
					weatherparser hp = new weatherparser(this);
					if (hp != null) {
						// On success the form gets a heading, the index with its category, the
						// date, optional temperature, wind and up to three source lines, then the
						// details text.
						if(hp.make_forecast_list(todolist[job].filename) == true)
						{		
							StringItem st = new StringItem(null,
									"Air Quality Index",
									Item.PLAIN);

							st.setLayout(Item.LAYOUT_CENTER);

						st.setFont(Font.getFont(Font.FACE_MONOSPACE,
								Font.STYLE_BOLD , Font.SIZE_LARGE  ));


							append(st);
							append("\n");

							String intext = "";
							String intext_details = "";
							
							try {
								// The category comes from the parsed index: e.g. 120 fails the
								// first two tests and matches 101 to 150, giving "Unhealthy for
								// Sensitive Groups". A value that does not parse as an int leaves
								// both texts empty.
								int value = Integer.parseInt(hp.my_aqi);
								
								if( value <= 50 )
								{
									intext = "Good";
									intext_details="Health Implications (0 - 50)\nAir quality is considered satisfactory, and air pollution poses little or no risk";
								}
								if( value > 50 &&  value <= 100)
								{
									intext = "Moderate";
									intext_details="Health Implications (51 - 100)\nAir quality is acceptable; however, for some pollutants there may be a moderate health concern for a very small number of people who are unusually sensitive to air pollution.";
								}
								if( value > 100 &&  value <= 150)
								{
									intext = "Unhealthy for Sensitive Groups";
									intext_details="Health Implications (101 - 150)\nMembers of sensitive groups may experience health effects. The general public is not likely to be affected.";
									
								}
								if( value > 150 &&  value <= 200)
								{
									intext = "Unhealthy";
									intext_details="Health Implications (151 - 200)\nEveryone may begin to experience health effects; members of sensitive groups may experience more serious health effects";
								}
								if( value > 200 &&  value <= 300)
								{
									intext = "Very Unhealthy";
									intext_details="Health Implications (201 - 300)\nHealth warnings of emergency conditions. The entire population is more likely to be affected.";

								}
								if( value > 300 )
								{
									intext = "Hazardous";
									intext_details="Health Implications (300 or more)\nHealth alert: everyone may experience more serious health effects";
								}
							}
							catch( Exception parseexc )
							{
								
							}
						
							// The ticker scrolls the details text; it is empty when the index did
							// not parse.
							Ticker aTicker = new Ticker(
								intext_details);
							this.setTicker(aTicker);

						
							// Shows the raw index string, a space and the category, e.g. "120
							// Unhealthy for Sensitive Groups".
							StringItem st2 = new StringItem(null,		
										""+hp.my_aqi+" "+intext,
										Item.PLAIN);
							st2.setFont(Font.getFont(Font.FACE_MONOSPACE,
									Font.STYLE_BOLD , Font.SIZE_LARGE  ));
							
							st2.setLayout(Item.LAYOUT_CENTER);						
							append(st2);
							append("\n");

							append( hp.my_date+"" );

							append("\n");

							// Empty fields are left out, while my_date above is appended even when
							// empty.
							if( hp.my_temp.length() > 0 )
							{
							append( "Temperature : "+hp.my_temp+"" );
							append("\n");
							}
							if( hp.my_wind.length() > 0 )
							{
								append( "Wind : "+hp.my_wind+" m/s");
							append("\n");
								
							}
							
							if( hp.my_source1.length() > 0 )
							{
								append( hp.my_source1+"\n");
							}
							if( hp.my_source2.length() > 0 )
							{
								append( hp.my_source2+"\n" );

							}
							if( hp.my_source3.length() > 0 )
							{
								append( hp.my_source3+"\n");
							}
							
								// Brings the index line into view on the display.
								app.display.setCurrentItem(st2);

								if( intext_details.length() > 0 )
									append("\n"+intext_details );

							// DISPLAY_IT lets other slots start and lets gotourl load a new page.
							todolist[job].state = STATE_DISPLAY_IT;
						}
						else
						{
							// A parse failure shows the parser's own message when it set one, else
							// a generic text.
							todolist[job].state = STATE_NOTUSED;
							if( hp.my_error.length() == 0 )
								MessageBoxShow("Failed to parse air data");
							else
								MessageBoxShow( hp.my_error );							
						}
					} 
					else
					{
						todolist[job].state = STATE_NOTUSED;
						MessageBoxShow("Failed to parse air data");
					}
					
				}


			}
		}
	}

	/**
	 * Called from OnTimer on the timer thread, so the timer makes no further OnTimer calls until
	 * the download returns.
	 */
	void start_job(int job) {
		if (JANLOG)
			System.out.println("start_job " + job + " " + todolist[job].url);
		do_http_request(todolist[job].url, job);

		if (JANLOG)
			System.out.println("done start_job");
	}


	/**
	 * Blocking request run on the timer thread. It ends with the body saved under hash(url) +
	 * ".html" and the state DONE, or with FAILED, or, when aborted, with nothing saved. Every exit
	 * clears webRequest.
	 */
	void do_http_request(String URL, int index) {
		InputStream in = null;
		int rc = 0;
		HttpConnection hc = null;

		try {
			// Only on the app's first request is a fixed endpoint opened before the job URL. Its
			// stream is opened but never read, then closed.
			if (app.first_time == true) {
				app.first_time = false;
			
					// The connection is stored in the slot so kill_all_jobs can close it.
					todolist[index].webRequest = hc = (HttpConnection) Connector.open("http://api.airvisual.com/v2/city?city=");

					if( add_agent ){
						
						hc.setRequestProperty("User-Agent",
								"Mozilla/4.0 (compatible; MSIE 4.01; Windows CE; PPC; 240x320; PPC; Series60)");
						
					}
				
					hc.setRequestMethod(HttpConnection.GET);

					synchronized (this) {
						global_download_state = "Request";
					}

					in = hc.openInputStream();
					in.close();
					hc.close();
			}

			if (JANLOG)
				System.out.println(" do_http_request " + URL);

				todolist[index].webRequest = hc = (HttpConnection) Connector.open(URL);

				if( add_agent ){
					
					hc.setRequestProperty("User-Agent",
							"Mozilla/4.0 (compatible; MSIE 4.01; Windows CE; PPC; 240x320; PPC; Series60)");
					
				}
			
				hc.setRequestMethod(HttpConnection.GET);
			
				synchronized (this) {
					global_download_state = "Request";
				}

				in = hc.openInputStream();
			
		

			// The stream is already open when the status is read, so the finally block closes it
			// on every path.
			rc = hc.getResponseCode();

			if (rc != HttpConnection.HTTP_OK) {
				if( JANLOG )
				System.out.println(" failed TBS "+rc);
				// Only one redirect is followed; a second non-OK status fails the job. A Location
				// starting with '/' is a path on the server of the request URL.
				if (rc == HttpConnection.HTTP_MOVED_PERM	|| rc == HttpConnection.HTTP_MOVED_TEMP) {
					// handle the redirection
					String redirect = hc.getHeaderField("Location");
					if (JANLOG)
						System.out.println("redirect 301xxx is "+ redirect);

					if( redirect != null)
					if (redirect.startsWith("/") == true) {
						redirect = URL.substring(0, URL.indexOf('/', URL.indexOf("//") + 2)) + redirect;
					}

					if (https_to_http) {
						redirect = replace_element_in_string(redirect,
								"https", "http");
					}
					// remember to clean up after yourself!
					if (in != null) {
						in.close();
					}

					if (hc != null) {
						hc.close();
					}

					in = null;
					// Cleared so the finally block does not close the old objects a second time.
					hc = null;
					URL = redirect;

					// The slot now holds the redirect connection, so kill_all_jobs would close
					// this one.
					todolist[index].webRequest = hc = (HttpConnection) Connector.open(URL);
					hc.setRequestMethod(HttpConnection.GET);
					if (JANLOG)
						System.out.println("redirect A");

					in = hc.openInputStream();
					rc = hc.getResponseCode();
					if (JANLOG)
						System.out.println("redirect B " + rc);

					if (rc != HttpConnection.HTTP_OK) {

						if (JANLOG)
							System.out.println("redirect C");

						synchronized (this) {
							global_download_state = "failed error " + rc;
						}
						todolist[index].state = STATE_FAILED;

						todolist[index].webRequest = null;

						return;
					}
				} else {

					synchronized (this) {
						global_download_state = "failed error " + rc;
					}
					todolist[index].webRequest = null;
					todolist[index].state = STATE_FAILED;

					return;
				}

			}



			byte b[] = null;
			if (JANLOG)
				System.out.println("TRACE D mem " + Runtime.getRuntime().freeMemory());


			int haveread = 0;

				// getLength returns -1 when the server sends no length; then the body is read in
				// 16 KB chunks until end of stream.
				int length =  (int) hc.getLength();
				if (length == -1) {
					if (JANLOG) 
						System.out.println("no data length from server");

					// Chunks collect here; each short read is copied to an array of exactly the
					// bytes read, so the sum equals the body size.
					Vector many_small = new Vector();
					b = null;
					boolean more = true;
					int datasmall_sum = 0;
					while (more == true							
							&& abort_flag == false) {
						int readantal = 0;
						byte datasmall[] = null;
						try {
							datasmall = new byte[16 * 1024];
							readantal = in.read(datasmall, 0,	datasmall.length);
						} catch (Exception ioe) {
							if (JANLOG)
								System.out.println("my Sorry " + readantal + ":::" + ioe);

							synchronized (this) {
								global_download_state = "failed error " + rc;
							}
							todolist[index].webRequest = null;
							todolist[index].state = STATE_FAILED;
							return;
						}

						if (readantal < 0) { // end of stream
							more = false;
						} else {
							if (readantal > 0) {
								// Adds to the app-wide byte counter kept on mAir_2.
								mAir_2.total_download +=  readantal;
								if (readantal != datasmall.length) {
									// trim to the bytes actually read
									byte[] datax = new byte[readantal];

									for (int k = 0; k < readantal; k++)
										datax[k] = datasmall[k];
									datasmall = null;
									datasmall = datax;
								}
								many_small.addElement(datasmall);
								datasmall_sum += datasmall.length;
								haveread += readantal;

								synchronized (this) {
									global_download_state = Weatherreader
											.buildsizestring(haveread);
								}
							}
						}
					}
					if (JANLOG)
						System.out.println("got total " + datasmall_sum);
					// An empty chunked body leaves b null.
					if (datasmall_sum > 0) {
						if (JANLOG)
							System.out.println("ok6d1");

						// Example: reads of 16384, 16384 and 7232 bytes give b of 40000 bytes,
						// filled at offsets 0, 16384 and 32768.
						b = new byte[datasmall_sum];

						if (JANLOG)
							System.out.println("ok6d");

						// merge the chunks into one array
						int f = 0;
						int lenf = many_small.size();
						int pp = 0;
						byte bb[];
						int bblen, k;
						while (f < lenf) {
							bb = (byte[]) many_small.elementAt(f);
							bblen = bb.length;
							for (k = 0; k < bblen; k++) {
								b[k + pp] = bb[k];
							}
							bb = null;
							pp = pp + bblen;
							f++;
						}
						if (JANLOG)
							System.out.println("ok6");

						// Releases the chunks once copied, so only b keeps the body.
						many_small.removeAllElements();
						many_small = null;
						if (JANLOG)
							System.out.println("ok6a");

					}
					if (JANLOG)
						System.out.println("no data length from server read "	+ haveread);
				} else {
					if (JANLOG)
						System.out.println("chekclen " + length);
					
					if (length <= 0) // empty body
					{
						if (JANLOG)
							System.out.println("no data from server " + length);						
						todolist[index].webRequest = null;
						todolist[index].state = STATE_FAILED;
						return;
					}

					// Reads into one array sized from the header until the declared length has
					// arrived or abort_flag is set.
					b = new byte[length];
					while (haveread < length && abort_flag == false) {
						int readantal = in.read(b, haveread, length - haveread);
						if (readantal > 0) {

							haveread += readantal;

							synchronized (this) {
								global_download_state = Weatherreader
										.buildsizestring(haveread);
							}
							
							mAir_2.total_download +=  readantal;
						} else if (readantal < 0) { // closed before the declared length
							// Thrown so the outer catch marks the job FAILED.
							throw new IOException("end of stream after " + haveread + " of " + length + " bytes");
						}
					}

				}



			if (b != null) {
				if (JANLOG)
					System.out.println("TRACE D len" + b.length + " "+ haveread);

			}
			// Progress ends here whether or not the read was aborted.
			synchronized (this) {
				global_download_state = null;
			}
			// A body cut short by Back is not saved, so a later view asks again.
			if (abort_flag == true) {
				todolist[index].webRequest = null;
				return;
			}

			// URL of the connection that answered, which after a redirect is the redirect target.
			String uu = hc.getURL(); // get final new uri
			if (JANLOG)
				System.out.println("TRACE D2 " + index + " " + uu.length());

			if (todolist[index].typer == TYPE_HTML) {

				if (JANLOG)
					System.out.println("AbsolutePath " + uu + " "+hc.getHost());

					String scheme = hc.getProtocol();
					if (scheme == null)
					scheme = "http";
					
				serverurl = scheme+"://" + hc.getHost();

				if (uu != null && uu.length() > 0) {

					int endIndex = uu.lastIndexOf('/');
					if ((endIndex != -1) && (endIndex >= 8)) {

						baseurl = uu.substring(0, endIndex);
					} else {
						baseurl = uu;
					}
				}
				if (JANLOG)
					System.out.println("baseurl " + baseurl);
				if (JANLOG)
					System.out.println("serverurl " + serverurl);

			}
			// save file
			todolist[index].filename = (GetHashString(todolist[index].url)+ ".html");
			hc.getHeaderField("Content-Type");

			if (JANLOG)
				System.out.println(" write to " + todolist[index].filename);

				// Saved under hash(job URL) + ".html", the name gotourl checks; the key is the
				// requested URL, not the final one after a redirect.
				app.save_file(b,todolist[index].filename);
				b = null;
				// DONE only after the save, so OnTimer parses a complete file.
				todolist[index].state = STATE_DONE;
				if (JANLOG)
					System.out.println("state = STATE_DONE index = " + index);

				todolist[index].webRequest = null;

		} catch (Exception excep) {
			// Any exception, including the early end of stream above, ends here.
			synchronized (this) {
				global_download_state = "failed error " + excep.getMessage();
			}

			if (JANLOG)
				System.out.println("Sorry An error occurred: " + excep);
			todolist[index].state = STATE_FAILED;
			todolist[index].webRequest = null;
		} finally {
			if (JANLOG)
				System.out.println("final close");

			// Closes whatever the paths above left open; close errors are only logged.
			try {
				if (in != null) {
					in.close();
				}

				if (hc != null) {
					hc.close();
				}
			} catch (Exception ioe) {
				if (JANLOG)
					System.out.println("Sorry " + ioe);

			}
		}

	}

	private String replace_element_in_string(String str, String pattern,
			String replace) {
		int e = 0;
		int startfrom = 0;
		StringBuffer result = new StringBuffer();

		while ((e = str.indexOf(pattern, startfrom)) >= 0) {
			result.append(str.substring(startfrom, e));
			result.append(replace);
			startfrom = e + pattern.length();
		}
		result.append(str.substring(startfrom));
		return result.toString();
	}

	/**
	 * Hex text of GetHash, two uppercase digits per byte; used as the cache file name.
	 */
	public static String GetHashString(String inputString) {
		return bytesToHex(GetHash(inputString));
	}

	/**
	 * Digest from sha1 over the string's bytes in the platform default encoding; null input gives
	 * null.
	 */
	public static byte[] GetHash(String inputString) {
		if (inputString == null)
			return (null);

		byte[] ary = inputString.getBytes();
		sha1 ss = new sha1();
		ss.bytes(ary, 0, ary.length);
		return ss.shafinal();
	}

	final private static char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Maps each byte to two hex digits: byte 0xA4 has v = 164, high nibble 10 gives 'A' and low
	 * nibble 4 gives '4'.
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	// -------------------------------------------------------------
	// METHODS
	// -------------------------------------------------------------
	/**
	 * Sets the current screen to this browser's screen.
	 */
	public void show_screen() {
		app.display.setCurrent(this);
	}

	/**
	 * Back stops the download loop through abort_flag, resets the jobs, cancels the timer and
	 * returns to the start screen; other commands are ignored.
	 */
	public void commandAction(Command c, Displayable s) {
		if (JANLOG)
		System.out.println("commandAction");
		if (c == mBackCommand) {
			abort_flag = true;
			kill_all_jobs();
			stop();
			return;
		} 

	}

	/**
	 * Integer division truncates: 2047 gives 1 KB, while 5000000 gives 4882 KB, above 1024, so
	 * 4882 / 1024.0 = 4.77 rounds to 4.8 MB. Values up to 1024 are shown as bytes.
	 */
	public static String buildsizestring(long totalsize) {

		double d_totalsize;
		String sizeType = "Bytes";
		if (totalsize > 1024)
		{
			totalsize /= 1024;
			sizeType = " KB";
		}//kilobytes;

		if (totalsize <= 1024) {
			return totalsize + " " + sizeType;
		}

		d_totalsize = totalsize / 1024.0;

		sizeType = " MB";
		if (d_totalsize > 1024) {
			d_totalsize /= 1024;
			sizeType = " GB";
		}// megabytes;

		return myround(d_totalsize, 1) + " " + sizeType;
	}

	/**
	 * Scales by 10 to the power numDecim, adds 0.5 and truncates: 2.46 with one decimal gives 24.6
	 * + 0.5 = 25.1, so 2.5.
	 */
	private static double myround(double num, int numDecim) {
		// rounds a double to the given number of decimal places
		long p = 1;
		int i;
		for (i = 0; i < numDecim; i++)
			p *= 10;
		return (double) ((int) (p * num + 0.5)) / p;
	}
}
