package com.quasaren.rallye.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Une information liée à un lieu.
 */
public class Information implements Serializable {
	/** Titre */
	private String entitled;
	
	/** La liste des descriptions à afficher */
	private ArrayList<Description> description;
	
	/** Date de la dernière consultation */
	private Date consultationDate;

	/**
	 * @param entitled
	 */
	public Information(String entitled) {
		// Only the title is set. description and consultationDate stay null until their setters
		// run, so callers must check them before iterating or formatting.
		this.entitled = entitled;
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

	/**
	 * @return the entitled
	 */
	public String getEntitled() {
		return entitled;
	}

	/**
	 * @param entitled the entitled to set
	 */
	public void setEntitled(String entitled) {
		this.entitled = entitled;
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
		this.description = description;
	}
	
}
