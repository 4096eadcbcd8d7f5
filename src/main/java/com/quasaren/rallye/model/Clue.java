/*
 * Serializable holder for one clue: its wording, the list of descriptions to display, its cost as
 * a percentage of the stage points, whether it is unlocked and when it was first consulted. A new
 * clue starts locked and unconsulted. Every other field is filled afterwards through the setters,
 * so description stays null until setDescription is called.
 */
package com.quasaren.rallye.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Un indice lié à un lieu.
 * Le consulter coûte un pourcentage des points de l'étape.
 */
public class Clue implements Serializable {
	/** Identifiant de l'indice */
	private String id;
	
	/** l'intitulé de l'indice */
	private String wording;
	
	/** La liste des descriptions à afficher */
	private ArrayList<Description> description;
	
	/** Le coût de l'indice, en pourcentage des points de l'étape */
	private int cluePoints;
	
	/** Indique si l'indice peut être consulté */
	private boolean unlocked;
	
	/** Date de la première consultation; null si jamais consulté */
	private Date consultationDate;

	/**
	 * @param id
	 */
	public Clue(String id) {
		// The false and null values repeat Java's defaults. A null consultationDate is the "never
		// consulted" state that getConsultationDate exposes.
		this.id = id;
		unlocked = false;
		consultationDate = null;
	}

	/**
	 * @return the wording
	 */
	public String getWording() {
		return wording;
	}

	/**
	 * @param wording the wording to set
	 */
	public void setWording(String wording) {
		this.wording = wording;
	}

	/**
	 * @return the description
	 */
	public ArrayList<Description> getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(ArrayList<Description> description) {
		// The given list itself is kept, not copied, so later changes to it show through
		// getDescription.
		this.description = description;
	}

	/**
	 * @return the cluePoints
	 */
	public int getCluePoints() {
		return cluePoints;
	}

	/**
	 * @param cluePoints the cluePoints to set
	 */
	public void setCluePoints(int cluePoints) {
		// No range check is made here, so any int, including a negative one or one above 100, is
		// stored as given.
		this.cluePoints = cluePoints;
	}

	/**
	 * @return the unlocked
	 */
	public boolean isUnlocked() {
		return unlocked;
	}

	/**
	 * @param unlocked the unlocked to set
	 */
	public void setUnlocked(boolean unlocked) {
		this.unlocked = unlocked;
	}

	/**
	 * @return the consultationDate
	 */
	public Date getConsultationDate() {
		return consultationDate;
	}

	/**
	 * @param consultationDate the consultationDate to set
	 */
	public void setConsultationDate(Date consultationDate) {
		this.consultationDate = consultationDate;
	}
}
