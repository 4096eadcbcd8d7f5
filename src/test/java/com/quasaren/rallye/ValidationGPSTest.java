/*
 * Runs a place screen and its location service together against the organisers' server for circuit
 * R1. Setup opens place 0, takes the service start request the screen issued and runs that service
 * by hand. Each test then feeds simulated fixes or provider changes and checks what reaches the
 * server, the saved circuit file and the screens the service starts.
 */
package com.quasaren.rallye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.TextView;

import com.quasaren.rallye.model.Circuit;
import com.quasaren.rallye.services.sendingGPSData;
import com.quasaren.rallye.utilities.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPowerManager;

import organisateurs.ServeurOrganisateurs;

/**
 * Validation d'un lieu par GPS : le service sendingGPSData démarré par l'écran du lieu reçoit
 * les relevés du gestionnaire de localisation de Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class ValidationGPSTest {

	private ServeurOrganisateurs serveur;
	private Application application;
	private ShadowLocationManager localisation;
	private Circuit circuit;
	private ActivityController<PlaceDescription> ecran;
	private PlaceDescription marche;
	private ServiceController<sendingGPSData> service;

	@Before
	public void demarrer() throws Exception {
		serveur = Organisateurs.demarrer();
		application = RuntimeEnvironment.getApplication();
		localisation = shadowOf((LocationManager) application.getSystemService(Application.LOCATION_SERVICE));
		circuit = Organisateurs.telecharger("R1");
		ecran = Robolectric.buildActivity(PlaceDescription.class,
				new Intent().putExtra("CIRCUIT", circuit).putExtra("NUMEROLIEU", 0)).setup();
		marche = ecran.get();
		// Robolectric only records the services an activity starts, so the screen's request is
		// read back and checked to carry place 0. The service is then built from it and started
		// with start id 1.
		Intent demande = shadowOf(application).getNextStartedService();
		assertEquals(0, demande.getIntExtra("NUMEROLIEU", -1));
		service = Robolectric.buildService(sendingGPSData.class, demande).create().startCommand(0, 1);
	}

	@After
	public void arreter() {
		serveur.arreter();
	}

	/**
	 * Fix at the given latitude and a fixed longitude; the time in milliseconds and the elapsed
	 * realtime in nanoseconds come from the same value, so both clocks agree.
	 */
	private void releve(double latitude, long temps) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(2.3522);
		l.setTime(temps);
		l.setElapsedRealtimeNanos(temps * 1000000L);
		localisation.simulateLocation(l);
		Organisateurs.attendre();
	}

	@Test
	public void unRelevePresDuLieuLeValideUnRelevelointainNon() throws Exception {
		// A first fix about 370 m north of the second neither validates place 0 nor starts a
		// screen, but its position is already sent.
		releve(48.8600, 1000000);
		assertEquals(1, serveur.positions("R1").size());
		assertNull(shadowOf(application).getNextStartedActivity());
		assertNull(Files.load(application, circuit).getLieu(0).getDateValidationStage());

		// Sixty seconds later (1060000 − 1000000 ms) the second fix gives the screen a speed, is
		// sent as the second position and validates the place. The service reopens the place
		// screen with the SERVICE flag, and the 10 points are shown, saved with place 1 in
		// progress, and sent for step 71.
		releve(48.8567, 1060000);
		assertTrue(((TextView) marche.findViewById(R.id.textViewSpeed)).getText().toString().endsWith(" km/h."));
		assertEquals("48.8567,2.3522", serveur.positions("R1").get(1));
		Intent retour = shadowOf(application).getNextStartedActivity();
		assertTrue(retour.getBooleanExtra("SERVICE", false));
		PlaceDescription valide = Robolectric.buildActivity(PlaceDescription.class, retour).setup().get();
		Organisateurs.attendre();
		assertEquals("Vous avez déjà validé cette étape par géolocalisation.\n\nCette étape vous a rapporté 10 points.",
				((TextView) valide.findViewById(R.id.textViewStatutContenu)).getText().toString());
		Circuit enregistre = Files.load(application, circuit);
		assertEquals(10, enregistre.getLieu(0).getNbStagePoints());
		assertTrue(enregistre.getLieu(1).isInProgress());
		assertEquals("10", serveur.resultats("R1").get("71").get("pointsRestantsEtape"));
	}

	@Test
	public void gpsDesactiveOuvreLaDemandeDActivation() {
		// Turning the GPS provider off makes the service open MyDialogGPS, whose positive button
		// leads to the system location settings.
		localisation.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Organisateurs.attendre();
		Intent demande = shadowOf(application).getNextStartedActivity();
		assertEquals(MyDialogGPS.class.getName(), demande.getComponent().getClassName());
		MyDialogGPS dialogue = Robolectric.buildActivity(MyDialogGPS.class, demande).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Organisateurs.attendre();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(dialogue).getNextStartedActivity().getAction());
	}

	@Test
	public void ecranEtServiceLiberentCeQuIlsTiennent() {
		// Once the screen is destroyed, later fixes must no longer reach its speed label.
		ecran.pause().stop().destroy();
		releve(48.8600, 1000000);
		releve(48.8610, 1060000);
		assertEquals("", ((TextView) marche.findViewById(R.id.textViewSpeed)).getText().toString());

		PowerManager.WakeLock premier = ShadowPowerManager.getLatestWakeLock();
		assertTrue(premier.isHeld());
		// Restarting the service for place 1 releases the wake lock taken for place 0 and takes a
		// new one.
		service.withIntent(new Intent().putExtra("CIRCUIT", circuit).putExtra("NUMEROLIEU", 1)).startCommand(0, 2);
		assertFalse(premier.isHeld());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		ServiceController<sendingGPSData> relance = Robolectric.buildService(sendingGPSData.class).create();
		// A start with a null intent, which Android sends when it recreates a sticky service, and
		// the following destroy pass as long as neither throws.
		relance.get().onStartCommand(null, 0, 1);
		relance.destroy();
	}
}
