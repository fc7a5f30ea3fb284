/*
 * Holds the loaded quizzes as a level collection. applyFilters drops each quiz whose language
 * filter rejects the device language and replaces the list, so lookups and getLevels afterwards
 * see only the kept quizzes.
 */
package com.ixneren.photosuite.games.quiz.model;

import com.ixneren.common.Proguard;
import com.ixneren.photosuite.games.Level;
import com.ixneren.photosuite.games.LevelsCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Quizzes implements LevelsCollection, Proguard.Keep {

	private List<Quiz> quizzes;

	public Quizzes() {
		quizzes = new ArrayList<Quiz>();
	}
	
	/**
	 * A filter starting with "!" lists excluded languages, otherwise it lists the allowed ones;
	 * entries are comma separated and trimmed, and a null filter keeps the quiz. With device
	 * language "fr", "!de, fr" drops the quiz and "en, fr" keeps it.
	 */
	public void applyFilters() {
		String language = Locale.getDefault().getLanguage();
		// Builds a new list instead of removing while iterating, then swaps it in at the end.
		List<Quiz> newQuizzes = new ArrayList<Quiz>();
		for (Quiz quiz : quizzes) {
			String filterLanguages = quiz.getFilterLanguages();
			boolean canUse = true;
			if (filterLanguages != null) {
				//check filter languages
				if (filterLanguages.startsWith("!")) {
					String [] excludedLanguages = filterLanguages.substring(1).split(",");
					for (String excludedLanguage : excludedLanguages) {
						if (language.equals(excludedLanguage.trim())) {
							canUse = false;
							break;
						}
					}
					
				} else {
					String [] allowedLanguages = filterLanguages.split(",");
					canUse = false;
					for (String allowedLanguage : allowedLanguages) {
						if (language.equals(allowedLanguage.trim())) {
							canUse = true;
							break;
						}
					}				
				}
			}
			if (canUse) {
				newQuizzes.add(quiz);
			}
		}
		quizzes = newQuizzes;
	}

	@Override
	public boolean containsLevelId(String levelId) {
		return containsQuizId(levelId);
	}

	/**
	 * Linear scan comparing with equals against each stored quiz id, after any filtering.
	 */
	public boolean containsQuizId(String quizId) {
		for (Quiz quiz : quizzes) {
			if (quiz.getQuizId().equals(quizId)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List<? extends Level> getLevels() {
		return getQuizzes();
	}

	public List<Quiz> getQuizzes() {
		return quizzes;
	}

	public Quizzes(List<Quiz> quizzes) {
		super();
		this.quizzes = quizzes;
	}
}
