/*
 * Test helper shared by the test classes. demarrer starts a ServeurOrganisateurs on a free port,
 * serving stubs/donnees, and points the JVM HTTP proxy at it so the app's requests to any host
 * reach it. It also swaps the AsyncTask executor for a queue. attendre drains that queue together
 * with the main looper, and telecharger runs AddRally for a team code and returns the circuit it
 * sends back.
 */
package com.quasaren.rallye;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.quasaren.rallye.model.Circuit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;

import organisateurs.ServeurOrganisateurs;

/**
 * Aide des tests : le stand-in du serveur des organisateurs, atteint par le proxy de la JVM, et
 * les tâches de fond de l'application, lancées après le travail en cours du fil principal.
 */
final class Organisateurs {

	/**
	 * The queue is static and cleared by each demarrer, so a test has to call demarrer before
	 * attendre.
	 */
	private static final ArrayDeque<Runnable> taches = new ArrayDeque<>();

	static ServeurOrganisateurs demarrer() throws IOException {
		ServeurOrganisateurs serveur = new ServeurOrganisateurs(0, new File("stubs/donnees"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(serveur.port()));
		taches.clear();
		ShadowPausedAsyncTask.overrideExecutor(taches::add);
		return serveur;
	}

	/** Fait tourner les tâches de fond et le fil principal jusqu'au calme. */
	static void attendre() {
		// A background task can post work to the main thread, and main-thread work can queue new
		// tasks, so the loop repeats until both are empty.
		do {
			while (!taches.isEmpty())
				taches.poll().run();
			shadowOf(Looper.getMainLooper()).idle();
		} while (!taches.isEmpty());
	}

	/** Télécharge le circuit d'une équipe par l'écran d'ajout, et le rend comme celui-ci. */
	static Circuit telecharger(String code) {
		// An empty listeRallyes means the code is never already listed, so no overwrite question
		// appears.
		AddRally ajout = Robolectric.buildActivity(AddRally.class,
				new Intent().putExtra("listeRallyes", new ArrayList<Circuit>())).setup().get();
		((EditText) ajout.findViewById(R.id.editTextUserId)).setText(code);
		ajout.onClickSubmitButton(null);
		attendre();
		return (Circuit) shadowOf(ajout).getResultIntent().getSerializableExtra("CIRCUIT");
	}
}
