/*
 * Sets up ACRA crash reporting in silent mode with a fixed list of report fields and recent logcat
 * output, then swaps in a nested sender that writes crash data to a local error file through
 * FileUtils. init must be called with the Application before crashes can be captured; after that,
 * ACRA hands each report to CrashReportSender.send.
 */
package com.ZaldaTo.rec.utils;

import android.app.Application;
import android.content.Context;

import org.acra.ACRA;
import org.acra.ACRAConfiguration;
import org.acra.ACRAConfigurationException;
import org.acra.ErrorReporter;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class ACRAUtil{
	/**
	 * Fields ACRA collects per report; the sender writes only the stack trace, dropbox, meminfo
	 * and logcat fields.
	 */
	private static ReportField[] reportFields = new ReportField[] {
			ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION,
			ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA,
			ReportField.BRAND, ReportField.STACK_TRACE,
			ReportField.LOGCAT,
			ReportField.DROPBOX,
			ReportField.DUMPSYS_MEMINFO };
	public static void init(Application application) {
		final ACRAConfiguration config = new ACRAConfiguration();

		try {
			config.setMode(ReportingInteractionMode.SILENT);
		} catch (ACRAConfigurationException e) {
			e.printStackTrace();
		}

		config.setCustomReportContent(reportFields);
		// "-t 500" keeps the last 500 logcat lines, and "-v time" prefixes each line with a
		// timestamp.
		config.setLogcatArguments(new String[] { "-t", "500", "-v", "time" });
		ACRA.init(application, config, true);
		ErrorReporter instance = ACRA.getErrorReporter();
		// Removing the existing senders first makes this sender the only one that receives
		// reports.
		instance.removeAllReportSenders();
		instance.setReportSender(new CrashReportSender(application
				.getApplicationContext()));
	}

	static class CrashReportSender implements ReportSender {
		private final Context mContext;
		
		public CrashReportSender(Context context) {
			mContext = context;
		}
		@Override
		public void send(Context context, CrashReportData errorContent)
				throws ReportSenderException {
			try{
				StringBuffer sbBuffer = new StringBuffer();
				// Each present field is written as a header line followed by its value; absent
				// fields are skipped, and logcat comes last with no trailing newline.
				if(errorContent.get(ReportField.STACK_TRACE)!=null){
					sbBuffer.append("STACK_TRACE\n");
					sbBuffer.append(errorContent.get(ReportField.STACK_TRACE)+"\n");
				}
				
				if(errorContent.get(ReportField.DROPBOX)!=null){
					sbBuffer.append("DROPBOX\n");
					sbBuffer.append(errorContent.get(ReportField.DROPBOX)+"\n");
				}
				if(errorContent.get(ReportField.DUMPSYS_MEMINFO)!=null){
					sbBuffer.append("DUMPSYS_MEMINFO\n");
					sbBuffer.append(errorContent.get(ReportField.DUMPSYS_MEMINFO)+"\n");
				}
				if(errorContent.get(ReportField.LOGCAT)!=null){
					sbBuffer.append("LOGCAT\n");
					sbBuffer.append(errorContent.get(ReportField.LOGCAT));
				}
				FileUtils.writeErrorFile(sbBuffer);
			}catch(NullPointerException e){
				e.printStackTrace();
			}
		}
	}
}
