/*
 * Starts the server on the port of Config.BASE_WS_URL and builds LoginActivity through
 * Robolectric's create-start-resume setup. It then prints the visible TextViews of its window by
 * walking the decor view depth first. The server is stopped in a finally block, whether setup and
 * printing succeed or throw.
 */
package com.example.strawberry;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.strawberry.webservice.Config;

import couponserver.CouponServer;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: the launcher activity under Robolectric (the host), against the replacement
 * server on this machine, and prints what its screen shows. Run it with
 * mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() {
		// The port comes from the app's own base URL, so the activity's requests reach this
		// server.
		CouponServer server = new CouponServer(URI.create(Config.BASE_WS_URL).getPort());
		server.start();
		try {
			LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
			System.out.println("Server: " + Config.BASE_WS_URL);
			print(login.getWindow().getDecorView(), "");
		} finally {
			// Stopping in finally releases the bound port even when setupActivity or print throws,
			// so a later run can bind it again.
			server.stop();
		}
	}

	private static void print(View view, String indent) {
		// A view that is not VISIBLE ends the walk for its whole subtree, so children of a GONE or
		// INVISIBLE group are never printed, even if they are visible themselves.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			// Views without an id report View.NO_ID (-1). The check getId() > 0 keeps them out of
			// getResourceEntryName, which throws for ids it cannot resolve, and prints an empty
			// name for them instead.
			String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
			System.out.println(indent + view.getClass().getSimpleName() + " " + name + ": "
					+ ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Each level adds two spaces: a TextView three groups below the decor view is
				// printed after six spaces.
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
