/*
 * Drives HttpActivity by hand from Maven under Robolectric. It builds the host Bundle from -Dparam
 * and -Dtemp, then runs the test and polls it every 200 ms. On each pass it prints new status
 * entries and any change in the progress and section KPIs. At the end it prints the final KPI, the
 * report rows and the getwifiSingal value.
 */
package com.evrerel.http;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.util.List;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part, for running the engine by hand (not named *Test, so `mvn test` skips it):
 * mvn -B -q test -Dtest=HttpHostExample -Dparam=example/download.json [-Dtemp=dir] [-Dstop=seconds]
 */
@RunWith(RobolectricTestRunner.class)
public class HttpHostExample {

	@Test
	public void run() throws Exception {
		String param = System.getProperty("param");
		if (param == null)
			throw new IllegalArgumentException("-Dparam=<parameter file> is required");
		String stop = System.getProperty("stop");
		String temp = System.getProperty("temp", "target/example-temp");
		String output = "target/example-out/summary.csv";
		new File(temp).mkdirs();
		new File(output).getParentFile().mkdirs();

		Context context = RuntimeEnvironment.getApplication();
		Bundle bundle = new Bundle();
		bundle.putString("taskItemParamPath", new File(param).getAbsolutePath());
		bundle.putString("taskItemOutputPath", output);
		bundle.putString("taskItemTempPath", temp);
		bundle.putString("OTSLanguageCode", "en");
		bundle.putString("OTSPackageName", context.getPackageName());
		bundle.putBoolean("Debug", true);

		HttpActivity activity = new HttpActivity();
		System.out.println("setup4test: " + activity.setup4test(context, bundle));
		activity.executeTest();

		// -Dstop takes fractional seconds, so 1.5 gives 1500 ms; without it, stopTask is never
		// called.
		long stopAt = stop == null ? Long.MAX_VALUE
				: System.currentTimeMillis() + (long) (Double.parseDouble(stop) * 1000);
		int shown = 0;
		String progress = null, section = null;
		while (true) {
			// finished is read before printing, so the pass that breaks still prints the status
			// and KPIs reached at the end.
			boolean finished = activity.isTestFinish();
			List status = activity.checkStatus2();
			// shown counts the entries already printed, so each status entry is printed once as
			// the list grows.
			for (; status != null && shown < status.size(); shown++)
				System.out.println("status: " + status.get(shown));
			if (!Objects.equals(progress, activity.obtainProgressKPI()))
				System.out.println("progress: " + (progress = activity.obtainProgressKPI()));
			if (!Objects.equals(section, activity.obtainSectionKPI()))
				System.out.println("section: " + (section = activity.obtainSectionKPI()));
			if (finished)
				break;
			if (System.currentTimeMillis() >= stopAt) {
				System.out.println("stopTask(0)");
				activity.stopTask(Integer.valueOf(0));
				// Pushing stopAt to Long.MAX_VALUE makes stopTask(0) a one-off.
				stopAt = Long.MAX_VALUE;
			}
			Thread.sleep(200);
		}

		System.out.println("final: " + activity.obtainFinalKPI());
		for (Object o : activity.obtainSummaryReportInfo())
			System.out.println("summary: " + o);
		for (Object o : activity.obtainDetailReportInfo())
			System.out.println("detail: " + o);
		System.out.println("wifi: " + activity.getwifiSingal());
		activity.teardown4test();
	}
}
