/*
 * Checks rules the model classes compute by themselves, with each test building only the objects
 * its rule reads. The question and lieu helpers make minimal questions and places, and only the
 * media test needs the organisers' server, which it stops in finally so a failed assertion does
 * not leave it running.
 */
package com.quasaren.rallye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quasaren.rallye.model.Circuit;
import com.quasaren.rallye.model.Description;
import com.quasaren.rallye.model.Place;
import com.quasaren.rallye.model.Question;
import com.quasaren.rallye.model.Response;
import com.quasaren.rallye.model.Validation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import organisateurs.ServeurOrganisateurs;

/**
 * Les règles sur lesquelles reposent les travaux : code de déverrouillage, réponses justes,
 * points d'un circuit, téléchargement des médias.
 */
@RunWith(RobolectricTestRunner.class)
public class ReglesTest {

	@Test
	public void codeDeDeverrouillage() {
		// Exact codes are pinned for indices 0, 1 and 3, a one-letter name and a name with
		// accented capitals.
		assertEquals("s102q", Place.codeDeverrouillage(1, "Paris"));
		assertEquals("a81a", Place.codeDeverrouillage(0, "zoz"));
		assertEquals("0144b", Place.codeDeverrouillage(3, "a"));
		assertEquals("0810", Place.codeDeverrouillage(0, "Été"));
	}

	/**
	 * One response per flag, all labelled "r", with each flag saying whether that response is
	 * right.
	 */
	private static Question question(String id, int points, boolean... bonnes) {
		Question q = new Question(id);
		ArrayList<Response> reponses = new ArrayList<>();
		for (boolean b : bonnes)
			reponses.add(new Response("r", b));
		q.setResponses(reponses);
		q.setPoints(points);
		return q;
	}

	@Test
	public void reponsesJustes() {
		Question ouverte = question("o", 2, true);
		ouverte.setOpen(true);
		ouverte.getResponses().get(0).setEntitled("1850");
		// The trailing space makes the answer wrong, so the open answer is matched against the
		// first label without trimming.
		ouverte.setOpenResponse("1850 ");
		assertFalse(ouverte.isCorrect());
		ouverte.setOpenResponse("1850");
		assertTrue(ouverte.isCorrect());

		Question multiple = question("m", 4, true, true, false);
		assertTrue(multiple.isMultipleChoiceQuestion());
		// The user's flags must match every response: one right choice missing, or one wrong
		// choice added, fails.
		multiple.setUserResponse(new ArrayList<>(Arrays.asList(true, false, false)));
		assertFalse(multiple.isCorrect());
		multiple.setUserResponse(new ArrayList<>(Arrays.asList(true, true, true)));
		assertFalse(multiple.isCorrect());
		multiple.setUserResponse(new ArrayList<>(Arrays.asList(true, true, false)));
		assertTrue(multiple.isCorrect());
		assertFalse(question("s", 1, false, true).isMultipleChoiceQuestion());
	}

	private static Place lieu(int points, Question bonus) {
		Place p = new Place("l");
		Validation v = new Validation(true, false);
		v.setPoint(points);
		v.setRemainingPoints(points);
		p.setValidation(v);
		p.setQuestions(new ArrayList<>(Arrays.asList(bonus)));
		return p;
	}

	@Test
	public void pointsDUnCircuit() {
		Question juste = question("b1", 3, true, false);
		juste.setUserResponse(new ArrayList<>(Arrays.asList(true, false)));
		Place questions = lieu(20, juste);
		questions.getValidation().setValidationByQuestions(true);
		questions.getValidation().setRemainingPoints(14);
		questions.setDateValidationStage(new Date());
		Question justeAussi = question("b2", 5, true);
		justeAussi.setUserResponse(new ArrayList<>(Arrays.asList(true)));
		Place code = lieu(10, justeAussi);
		code.setDateValidationStage(new Date());
		Place pasFini = lieu(15, question("b3", 2, true));
		pasFini.getQuestions().get(0).setUserResponse(new ArrayList<>(Arrays.asList(true)));

		Circuit c = new Circuit("7", "rallye");
		c.setPlaces(new ArrayList<>(Arrays.asList(questions, code, pasFini)));
		// Only the place validated by questions counts: its 14 remaining points and the 3 points
		// of its right bonus. The maximum of 55 is 20 + 10 + 15 plus bonuses 3 + 5 + 2, whatever
		// the progress.
		assertEquals(14, c.nbPoints());
		assertEquals(3, c.nbBonusPoints());
		assertEquals(55, c.getNbRallyPoints());
	}

	@Test
	public void unMediaEstTelechargeDansLeDossierDuCircuit() throws Exception {
		ServeurOrganisateurs serveur = Organisateurs.demarrer();
		try {
			// Runs AsyncTask work inline, so the download is done when the Description constructor
			// returns.
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			Description image = new Description("7", true, "http://www.treasure-hunt.example/media/place.png",
					"image", RuntimeEnvironment.getApplication());
			File fichier = new File(image.getLocalPath());
			// Saved in the app directory named after circuit id "7", under the URL's last segment,
			// with the same size as the served file.
			assertEquals(new File(RuntimeEnvironment.getApplication().getDir("7", 0), "place.png"), fichier);
			assertEquals(new File("stubs/donnees/media/place.png").length(), fichier.length());
		} finally {
			serveur.arreter();
		}
	}
}
