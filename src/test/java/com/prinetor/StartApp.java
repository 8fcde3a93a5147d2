/*
 * Runs one JUnit test. It sets up TestDevice with LAN serving and launches the first activity
 * through WelcomeActivityTest.launch. It then runs the main looper until the welcome controls are
 * visible, draws the window into a bitmap and saves it as a PNG. Finally it walks the view tree
 * printing each visible text and stops the servers.
 */
package com.prinetor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinetor.ui.activity.WelcomeActivityTest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

/**
 * The start command (README): the app under Robolectric, its host, started from the launcher that
 * the manifest declares through the real Application class, with the stand-in servers serving the
 * sample folder beside it. It leaves a screenshot of the first screen in target/start.png and
 * prints the texts that screen shows. Run as: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Port 443 is the device's https port, and lan() adds plain HTTP at 80 and the discovery
		// responder.
		TestDevice world = new TestDevice(Files.createTempDirectory("standin").toFile(), 443).lan();
		StandInServer server = world.server;
		// Marks external storage as mounted before launch, so Environment reports a card to the
		// app from its first screen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		System.out.println("stand-in cloud and older cloud service at " + server.getCloudAddress()
				+ ", storage device at 127.0.0.1:443 (LAN http at :80), activation code " + server.getActivationCode());

		Activity first = WelcomeActivityTest.launch();
		View controls = first.findViewById(R.id.wel_linearlayout);
		TestDevice.idleUntil(() -> controls.getVisibility() == View.VISIBLE);

		View screen = first.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; native graphics mode makes draw paint
		// real pixels into it.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(first.getClass().getSimpleName() + ", screenshot in " + png.getAbsolutePath() + ", texts:");
		printTexts(screen);
		world.stop();
	}

	private static void printTexts(View view) {
		// A TextView is printed only when shown and non-empty, and is never descended into. Any
		// other ViewGroup is walked child by child, depth first, so texts print in layout order.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
