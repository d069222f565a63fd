/*
 * Static helpers shared by the activities: unique view ids for views built in code, checks that
 * required EditTexts are filled, dialogs for messages, email, the paid version and sharing,
 * HTML-to-PDF output through iText's XML Worker, cursor cells as text, and copying a font asset to
 * internal storage. The only shared state is the atomic counter behind generateViewId on older
 * devices. Each helper that talks to the user needs a Context or Activity and reports problems
 * with toasts or log output rather than exceptions.
 */
package net.alvevik.sqlitestudio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.XMLWorkerHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class UtilityClass {

	 /**
	  * Starts at 1 so the first generated id is 1, never 0.
	  */
	 private final static AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	/**
	 * Leaves a file that is not a database in place when it is opened; the default handler
	 * deletes it.
	 */
	static final DatabaseErrorHandler keep_file_on_corruption = new DatabaseErrorHandler() {
		public void onCorruption(SQLiteDatabase dbObj) { }
	};

	  /**
	   * Generate a value suitable for use in {@link View#setId(int)}.
	   * This value will not collide with ID values generated at build time by aapt for R.id.
	   *
	   * @return a generated ID value
	   */
	  @SuppressLint("NewApi")
	public static int generateViewId() {
	    // From API 17 the platform's own generator is used and this counter is left untouched.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
	      // Compare-and-set loop: if another thread moves the counter between get and set, the set
	      // fails and the read is retried, so each caller gets a distinct value; at 0x00FFFFFF
	      // that value is returned and the counter resets to 1.
	      for (;;) {
	        final int result = sNextGeneratedId.get();
	        // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
	        int newValue = result + 1;
	        if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
	        if (sNextGeneratedId.compareAndSet(result, newValue)) {
	          return result;
	        }
	      }
	    } else {
	      return View.generateViewId();
	    }
	  }
	/**
	 * view_ids and string_ids are parallel: string_ids[i] names the field view_ids[i]. Fields are
	 * checked in order and the first one that is blank after trimming gets a single toast and
	 * stops the scan; an empty array returns true.
	 */
	public static boolean isFormCompleted(Activity mActivity, int[] view_ids,int[] string_ids) {
		boolean is_form_completed;
		is_form_completed=true;
		for (int i=0;i<view_ids.length;i++){
			EditText missing_editText=(EditText)mActivity.findViewById(view_ids[i]);
			if (missing_editText
					.getText().toString().trim().length() == 0) {
				String missing_editText_name = mActivity.getString(string_ids[i]);
				Toast.makeText(mActivity,
						mActivity.getString(R.string.error_missing_str)
								+ missing_editText_name, Toast.LENGTH_SHORT)
						.show();
				is_form_completed = false;
				break;
			}
		}
		
		return is_form_completed;
	}
	/**
	 * Same check for one field: whitespace-only text counts as missing.
	 */
	public static boolean isFormCompleted(Activity mActivity, int view_id,int string_id) {
		boolean is_form_completed;
			EditText missing_editText=(EditText)mActivity.findViewById(view_id);
			if (missing_editText
					.getText().toString().trim().length() == 0) {
				String missing_editText_name = mActivity.getString(string_id);
				Toast.makeText(mActivity,
						mActivity.getString(R.string.error_missing_str)
								+ missing_editText_name, Toast.LENGTH_SHORT)
						.show();
				is_form_completed = false;
			} else {
				is_form_completed = true;
			}
		return is_form_completed;
	}
	

	/**
	 * Null is rejected up front; otherwise the whole text must match the platform email pattern,
	 * not just a part of it.
	 */
	public final static boolean isValidEmail(CharSequence target) {
		if (target == null) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target)
					.matches();
		}
	}
	/**
	 * The resource text is parsed as HTML, links in it are made clickable, and it sits in a
	 * ScrollView so long messages fit.
	 */
	public static void messageBox(Context mContext,int string_res_id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		TextView messageTextView = new TextView(mContext);
		messageTextView.setAutoLinkMask(Linkify.ALL);
		messageTextView.setBackgroundColor(Color.BLACK);
		messageTextView.setTextColor(Color.WHITE);
		/* read default resource value */
		messageTextView.setText(Html.fromHtml((mContext.getString(string_res_id))));
		// Only the about message gets the app's version appended; if the package lookup fails, the
		// plain message set above stays.
		if (string_res_id==R.string.about_message)
		{
			/*read current version number from AndroidManifest.xml file and put in in about message*/
			try {
			    PackageInfo pkginfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			    String version = pkginfo.versionName;
			    messageTextView.setText(Html.fromHtml((mContext.getString(string_res_id) + "\n Version: " + version)));			    
			} catch (PackageManager.NameNotFoundException e) {
			    messageTextView.setText(Html.fromHtml((mContext.getString(string_res_id))));
			}
			
		}		
		messageTextView.setTextSize(20);
		ScrollView sv = new ScrollView(mContext);
		sv.addView(messageTextView);
		builder.setView(sv);
		builder.show();
	}// end of messageBox

	public static void email_results(final Context mContext,
			final String custom_message_to_dealer,
			final String p_dealer_email_address) {
		// An empty message shows a toast and no dialog; otherwise the user must confirm before any
		// email intent is sent.
		if (custom_message_to_dealer.isEmpty()) {
			Toast
			.makeText(mContext, R.string.edit,
					Toast.LENGTH_LONG).show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(mContext.getString(R.string.email_question)+" "+ p_dealer_email_address+" ?").setPositiveButton(
					R.string.send,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
							// The body goes in as parsed HTML, and a chooser lets the user pick
							// the email app.
							Intent intent = new Intent(
									android.content.Intent.ACTION_SEND);
							intent.setType("text/html");
							intent.putExtra(
									android.content.Intent.EXTRA_EMAIL,
									new String[] { p_dealer_email_address });
							intent
									.putExtra(
											android.content.Intent.EXTRA_SUBJECT,
											mContext.getString(R.string.email_subject_query));
							intent
									.putExtra(
											android.content.Intent.EXTRA_TEXT,
											Html
													.fromHtml(""
															+ custom_message_to_dealer));
							mContext
									.startActivity(Intent
											.createChooser(
													intent,
													mContext
															.getString(R.string.select_email_client_str)));
						}
					});
			// Cancel has an empty handler; the dialog closes by itself.
			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog,
						int which) {
				}
			});
			builder.show();
		}
	}
	/**
	 * Renders email_body, which must be well-formed XHTML, into a letter-size PDF at the given
	 * path. Metadata and page size are set before open so they take effect for the document. Every
	 * failure is only printed, so the caller gets no sign that the file is missing or incomplete.
	 */
	public static void convert_receipt_to_pdf(String author,String title,String email_body,String receipt_as_PDF_file_path){
		try {

			Document document = new Document();			
			StringReader bis = new StringReader(email_body);

			PdfWriter pdfWriter = PdfWriter.getInstance(document, new FileOutputStream(receipt_as_PDF_file_path));

			document.addAuthor(author);
			document.addCreationDate();
			document.addProducer();
			document.addCreator("LebanesePos(Free) Cash Register");
			document.addTitle(title);

			//change page size to letter size.
			document.setPageSize(PageSize.LETTER);

			// open to write
			document.open();

			document.newPage();

			// A blank paragraph is added before the parsed content.
			document
			.add(new Paragraph(
					" "));

			// convert the html body to pdf with the XML Worker helper
			XMLWorkerHelper worker = XMLWorkerHelper.getInstance();
			worker.parseXHtml(pdfWriter, document, bis);

			// The document is closed before its writer so the final content is flushed through the
			// writer to the file.
			document.close();
			pdfWriter.close();
		} catch (final FileNotFoundException fnf) {			
			fnf.printStackTrace();

		} catch (final IOException ioe) {
			ioe.printStackTrace();
		} catch (final DocumentException de) {
			de.printStackTrace();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fades from invisible to visible over 50 ms after a 20 ms delay, then plays once more, giving
	 * two quick flashes.
	 */
	public static void blink(View v) {
		Animation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(50); //You can manage the blinking time with this parameter
		anim.setStartOffset(20);
		anim.setRepeatMode(Animation.RESTART);
		anim.setRepeatCount(1);
		v.startAnimation(anim);
	}

	/**
	 * Gives a cell as text. A blob, which getString refuses, is given as its hex digits, as typed
	 * into an x'...' literal.
	 */
	public static String cell_as_string(Cursor cursor, int column_index) {
		// Non-blob cells come from getString; a NULL cell gives null.
		if (cursor.getType(column_index) != Cursor.FIELD_TYPE_BLOB) {
			return cursor.getString(column_index);
		}
		StringBuilder hex_digits = new StringBuilder();
		for (byte b : cursor.getBlob(column_index)) {
			// Each byte becomes two uppercase hex digits with negative bytes taken as unsigned,
			// e.g. bytes 0x0A and 0xFF give 0AFF.
			hex_digits.append(String.format("%02X", b));
		}
		return hex_digits.toString();
	}//end of cell_as_string

	/**
	 * Copies the arial.ttf asset into the app's files directory, overwriting any earlier copy; an
	 * IOException is logged and the copy is abandoned.
	 */
	public static void copyAssets(Context mContext) {
		AssetManager assetManager = mContext.getAssets();		
		InputStream in = null;
		OutputStream out = null;
		String filename = "arial.ttf";
		try {
			in = assetManager.open(filename);
			File outFile = new File(mContext.getFilesDir().toString() + File.separatorChar + filename);
			out = new FileOutputStream(outFile);
			copyFile(in, out);
			in.close();
			out.flush();
			out.close();
		} catch (IOException e) {
			Log.e("tag", "Failed to copy asset file: " + filename, e);
		}       
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1; closing both streams is left to the
	 * caller.
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
			out.write(buffer, 0, read);
		}
	}
	/**
	 * Opens the store page for the package name held in the string resource. If no app handles the
	 * market scheme, the error is shown in a toast.
	 */
	public static void get_paid_version(final Context mContext,final int package_name_as_string_id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.get_paid_version);
		builder.setMessage(R.string.get_paid_version_message);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
			@Override
					public void onClick(DialogInterface dialog, int which) {
						Uri market_uri = Uri.parse("market://details?id="
							+ mContext.getString(package_name_as_string_id));
						Intent intent = new Intent(Intent.ACTION_VIEW,
								market_uri);
						try {
							mContext.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
						}
					}
				});
		// A null listener means No just closes the dialog.
		builder.setNegativeButton(R.string.no_thanks, null);
		builder.setCancelable(true);
		builder.show();
	}

	/**
	 * Shares the app's download URL as plain text, sent only to an installed activity whose class
	 * name contains facebook; with no such activity a toast asks the user to install it.
	 */
	public static void share_on_facebook(Context context) {
		final Intent shareIntent = new Intent(
				Intent.ACTION_SEND);

		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.this_app_download_url));

		final PackageManager pm = context.getPackageManager();
		final List<ResolveInfo> activityList = pm.queryIntentActivities(
				shareIntent, 0);
		boolean facebook_is_installed = false;
		for (final ResolveInfo app : activityList) {
			// A case-sensitive match on the activity's class name; the first match wins and the
			// loop stops.
			if ((app.activityInfo.name).contains("facebook")) {
				facebook_is_installed = true;
				final ActivityInfo activity = app.activityInfo;
				final ComponentName name = new ComponentName(
						activity.applicationInfo.packageName, activity.name);
				// The explicit component plus the new-task flags send the intent straight to that
				// activity, with no chooser shown.
				shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				shareIntent
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				shareIntent.setComponent(name);
				context.startActivity(shareIntent);
				break;
			}
		}
		if (!facebook_is_installed) {
			Toast
			.makeText(
					context,
					R.string.please_install_facebook,
					Toast.LENGTH_LONG).show();
		}
	}


}
