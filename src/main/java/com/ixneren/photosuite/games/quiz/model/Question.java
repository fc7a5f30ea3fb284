package com.ixneren.photosuite.games.quiz.model;

import com.ixneren.common.Proguard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One question of a quiz: a close-up image, the correct answer and the wrong answers offered with
 * it. Image urls are relative to the quiz server.
 */
public class Question implements Proguard.Keep {
	private String imageUrl;
	private CorrectAnswer correctAnswer;
	private List<MultilanguageString> wrongAnswers = new ArrayList<MultilanguageString>();

	public String getImageUrl() {
		return imageUrl;
	}

	public CorrectAnswer getCorrectAnswer() {
		return correctAnswer;
	}

	/**
	 * The correct answer and count - 1 randomly chosen wrong ones, in random order, in the device
	 * language.
	 */
	public String[] getRandomAnswers(int count) {
		List<MultilanguageString> wrong = new ArrayList<MultilanguageString>(wrongAnswers);
		Collections.shuffle(wrong);

		List<String> answers = new ArrayList<String>(count);
		answers.add(correctAnswer.getText().getCurrentLocaleString());
		for (int i = 0; i < count - 1 && i < wrong.size(); i++) {
			answers.add(wrong.get(i).getCurrentLocaleString());
		}
		Collections.shuffle(answers);
		return answers.toArray(new String[answers.size()]);
	}

	public boolean isCorrectAnswer(String answer) {
		return correctAnswer.getText().getCurrentLocaleString().equals(answer);
	}
}
