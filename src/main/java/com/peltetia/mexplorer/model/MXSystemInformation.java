/*
 * Takes a one-off snapshot of device details as display strings: model, OS and API level, core
 * count and ABI, screen pixels, maximum CPU clock, RAM and data-partition space. Every value is
 * read once in the constructor and never refreshed.
 */
package com.peltetia.mexplorer.model;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.FileReader;

public class MXSystemInformation {

	public String platform;
	public String model;
	public String osVersion;
	public String cpu;
	public String resolution;
	public String cpuFrequency;
	public String totalRAM;
	public String availableRAM;
	public String totalDiskSpace;
	public String freeDiskSpace;

	public MXSystemInformation(Context context) {
		platform = "Android";
		model = Build.MANUFACTURER + " " + Build.MODEL;
		osVersion = "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
		cpu = Runtime.getRuntime().availableProcessors() + " cores (" + Build.CPU_ABI + ")";
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		resolution = dm.widthPixels + " x " + dm.heightPixels;
		cpuFrequency = readCpuFrequency();

		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
		// The platform formats the byte counts into readable units for the context's locale.
		totalRAM = Formatter.formatFileSize(context, memory.totalMem);
		availableRAM = Formatter.formatFileSize(context, memory.availMem);

		// Disk figures are for the partition holding the app data directory.
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		totalDiskSpace = Formatter.formatFileSize(context, stat.getTotalBytes());
		freeDiskSpace = Formatter.formatFileSize(context, stat.getAvailableBytes());
	}

	private static String readCpuFrequency() {
		try (BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))) {
			// The file gives kHz, so 2400000 becomes "2400 MHz"; a missing file, a null line or a
			// bad number all fall back to "Unknown".
			return Long.parseLong(reader.readLine().trim()) / 1000 + " MHz";
		} catch (Exception e) {
			return "Unknown";
		}
	}
}
