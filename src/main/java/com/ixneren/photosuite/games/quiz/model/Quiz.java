/*
 * One quiz served as a level: an id that is also the level id, a multilingual title, its
 * questions, an optional language filter string read by Quizzes.applyFilters, and a priority fixed
 * at 100.
 */
package com.ixneren.photosuite.games.quiz.model;

import com.ixneren.common.Proguard;
import com.ixneren.photosuite.games.Level;

import java.util.ArrayList;
import java.util.List;

public class Quiz implements Level, Proguard.Keep {
	private String quizId;
	private MultilanguageString title;
	private List<Question> questions;
	private String filterLanguages;

	private int priority = 100;

	public Quiz() {
		questions = new ArrayList<Question>();
	}

	/**
	 * Leaves filterLanguages null, so applyFilters keeps this quiz whatever the device language.
	 */
	public Quiz(String quizId, MultilanguageString title, List<Question> questions) {
		this.quizId = quizId;
		this.title = title;
		this.questions = questions;
	}

	public String getFilterLanguages() {
		return filterLanguages;
	}

	@Override
	public String getLevelId() {
		return quizId;
	}

	@Override
	public int getPriority() {
		return priority;
	}

	public List<Question> getQuestions() {
		return questions;
	}

	public String getQuizId() {
		return quizId;
	}

	public MultilanguageString getTitle() {
		return title;
	}

}
