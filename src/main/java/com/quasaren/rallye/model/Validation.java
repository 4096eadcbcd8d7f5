package com.quasaren.rallye.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Validation d'un lieu.
 * 
 * IMPORTANT : Elle peut être réalisée avec une question
 * et/ou des coordonnées.
 * 
 */
public class Validation implements Serializable {
	/** Les questions */
	private ArrayList<Question> questions;
	
	/** Nombre de points de la validation */
	private int point;
	
	/** Les coordonnées du lieu à visiter */
	private Coordinates coordinates;
	
	/**
	 * Validation par question
	 * 
	 * IMPORTANT : cela ne veut pas dire que l'utilisateur a réussi à la valider!!!
	 */
	private boolean question;
	
	/**
	 * Validité par question.
	 * Si à false, cela peut indiquer que l'utilisateur a répondu faux
	 * ou n'a pas répondu du tout à la question. Sinon cela indique justement
	 * que l'utilisateur a réussi à valider la question.
	 */
	private boolean validationByQuestions;
	
	/** Validation géographique */
	private boolean position;
	
	/**
	 * Valide avec la géolocalisation.
	 */
	private boolean validationByGPS;
	
	/**
	 * Les points restants pour cette validation.
	 */
	private int remainingPoints;

	/**
	 * @param question
	 * @param position
	 */
	public Validation(boolean question, boolean position) {
		// question and position say which checks this place requires. Both outcome flags start
		// false, so a new validation counts as not passed and Place.getNbStagePoints gives 0.
		// point and remainingPoints start at 0.
		this.question = question;
		this.position = position;
		this.validationByGPS = false;
		this.validationByQuestions = false;
	}
	
	/**
	 * @return the remainingPoints
	 */
	public int getRemainingPoints() {
		// This is what Place.getNbStagePoints pays once either outcome flag is true. getPoint is
		// what Circuit.getNbRallyPoints counts toward the maximum.
		return remainingPoints;
	}

	/**
	 * @param remainingPoints the remainingPoints to set
	 */
	public void setRemainingPoints(int remainingPoints) {
		this.remainingPoints = remainingPoints;
	}

	/**
	 * @return the question
	 */
	public boolean isQuestion() {
		return question;
	}

	/**
	 * @param question the question to set
	 */
	public void setQuestion(boolean question) {
		this.question = question;
	}

	/**
	 * @return the position
	 */
	public boolean isPosition() {
		return position;
	}

	/**
	 * @param position the position to set
	 */
	public void setPosition(boolean position) {
		this.position = position;
	}

	/**
	 * @return the point
	 */
	public int getPoint() {
		return point;
	}

	/**
	 * @param point the point to set
	 */
	public void setPoint(int point) {
		this.point = point;
	}

	/**
	 * @return the coordinates
	 */
	public Coordinates getCoordinates() {
		return coordinates;
	}

	/**
	 * @param coordinates the coordinates to set
	 */
	public void setCoordinates(Coordinates coordinates) {
		this.coordinates = coordinates;
	}

	/**
	 * @return the questions
	 */
	public ArrayList<Question> getQuestions() {
		return questions;
	}

	/**
	 * @param questions the questions to set
	 */
	public void setQuestions(ArrayList<Question> questions) {
		this.questions = questions;
	}

	/**
	 * @return true si l'utilisateur a répondu juste aux questions du rallye
	 */
	public boolean isValidationByQuestions() {
		// This is an outcome set by callers; it is not computed from allJust.
		return validationByQuestions;
	}

	/**
	 * @param validationByQuestions the validationByQuestions to set
	 */
	public void setValidationByQuestions(boolean validationByQuestions) {
		this.validationByQuestions = validationByQuestions;
	}

	/**
	 * @return true si l'utilisateur est au bon endroit
	 */
	public boolean isValidationByGPS() {
		return validationByGPS;
	}

	/**
	 * @param validationByGPS the validationByGPS to set
	 */
	public void setValidationByGPS(boolean validationByGPS) {
		this.validationByGPS = validationByGPS;
	}
	
	/**
	 * Permet de savoir si toutes les questions sont justes
	 * (si une est fausse, alors cela retourne false)
	 * 
	 * @return true si toutes les questions sont justes, sinon false
	 */
	public boolean allJust() {
		// Stops at the first wrong answer. An empty list gives true, and questions must have been
		// set or this fails.
		for (Question q : questions) {
			if (!q.isCorrect()) {
				return false;
			}
		}
		
		return true;
	}
	
	public String toLog() {
		StringBuilder info = new StringBuilder();
		
		info.append("QUESTION : ").
		append(validationByQuestions ? "Validé le " + validationByQuestions : "" + validationByQuestions).append('\n');
		
		info.append("GPS : ").
		append(validationByGPS ? "Validé le " + validationByGPS : "" + validationByGPS).append('\n');
		
		return info.toString();
	}
}
