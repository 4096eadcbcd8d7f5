package com.quasaren.rallye.model;

import java.io.Serializable;

/**
 * Classe permettant de savoir si une réponse est juste ou non et, le cas échéant,
 * savoir si l'utilisateur a sélectionné une réponse en particulier (s'il y en a plusieurs)
 */
public class Response implements Serializable {
	/** Le titre de la réponse */
	private String entitled;
	
	/**
	 * Indique si la réponse est fausse ou juste.
	 */
	private boolean goodAnswer;
	
	/**
	 * Indique si la réponse a été sélectionnée par l'utilisateur.
	 */
	private boolean userSelection;
	
	/**
	 * @param entitled
	 */
	public Response(String entitled, boolean goodAnswer) {
		// A new response starts unselected. For an open question, the first response's entitled is
		// the expected answer text.
		this.entitled = entitled;
		this.goodAnswer = goodAnswer;
		userSelection = false;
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
	 * @return the goodAnswer
	 */
	public boolean isGoodAnswer() {
		return goodAnswer;
	}

	/**
	 * @param goodAnswer the goodAnswer to set
	 */
	public void setGoodAnswer(boolean goodAnswer) {
		this.goodAnswer = goodAnswer;
	}

	/**
	 * @return the userSelection
	 */
	public boolean isUserSelection() {
		// Question.isCorrect reads its own userResponse list, not this flag, so changing this flag
		// alone does not change whether a question is correct.
		return userSelection;
	}

	/**
	 * @param userSelection the userSelection to set
	 */
	public void setUserSelection(boolean userSelection) {
		this.userSelection = userSelection;
	}
}
