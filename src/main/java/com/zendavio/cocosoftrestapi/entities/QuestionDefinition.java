/*
 * Describes one question of a questionnaire: its number, order, texts and allowed answer option
 * and digits. It also holds three AnswerCondition fields and three further lists of answer digits.
 * The class offers only getters, so its state must come from outside these methods, for example
 * deserialization. Identity rests on number alone: equals and hashCode ignore every other field,
 * so two definitions with the same number but different texts are treated as the same question.
 */
package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.enums.AllowedAnswerOption;
import com.zendavio.cocosoftrestapi.enums.AnswerCondition;
import com.zendavio.cocosoftrestapi.enums.QuestionAskTime;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Represents the definition of an question in a questionnaire (e.g. for incident report)
 */
public class QuestionDefinition implements Serializable {

    /**
     * A fixed serial version keeps existing serialized instances readable. Changing it makes them
     * fail to deserialize.
     */
    private static final long serialVersionUID = 6324088073745161356L;
    /**
     * This is a primitive, so an unset value reads as 0. It is the only field that equals and
     * hashCode use.
     */
    private int number;
    private AllowedAnswerOption allowedAnswerOption;
    private ArrayList<Integer> allowedAnswerDigits;
    private ArrayList<Integer> answerDigitsRecommendingHotlineCall;
    private ArrayList<Integer> answerDigitsShowingConfirmationText;
    private ArrayList<Integer> answerDigitsShowingTakePhotos;
    private QuestionAskTime whenToAsk;
    private AnswerCondition showTakePhotosAnswerCondition;
    private AnswerCondition showConfirmationTextAnswerCondition;
    private AnswerCondition hotlineCallCondition;
    private String questionText;
    private String commentHint;
    private String confirmationText;
    /**
     * This is a boxed Integer and may be null, unlike number. Code that sorts by it must check for
     * null before unboxing, or it throws a NullPointerException.
     */
    private Integer order;

    public String getCommentHint() {
        return commentHint;
    }

    public ArrayList<Integer> getAnswerDigitsShowingTakePhotos() {
        return answerDigitsShowingTakePhotos;
    }

    public AnswerCondition getShowTakePhotosAnswerCondition() {
        return showTakePhotosAnswerCondition;
    }

    public int getNumber() {
        return number;
    }

    public AllowedAnswerOption getAllowedAnswerOption() {
        return allowedAnswerOption;
    }

    public ArrayList<Integer> getAllowedAnswerDigits() {
        return allowedAnswerDigits;
    }

    public ArrayList<Integer> getAnswerDigitsRecommendingHotlineCall() {
        return answerDigitsRecommendingHotlineCall;
    }

    public QuestionAskTime getWhenToAsk() {
        return whenToAsk;
    }

    public AnswerCondition getShowConfirmationTextAnswerCondition() {
        return showConfirmationTextAnswerCondition;
    }

    public AnswerCondition getHotlineCallCondition() {
        return hotlineCallCondition;
    }

    public String getQuestionText() {
        return questionText;
    }

    public String getConfirmationText() {
        return confirmationText;
    }

    public ArrayList<Integer> getAnswerDigitsShowingConfirmationText() {
        return answerDigitsShowingConfirmationText;
    }

    public Integer getOrder() {
        return order;
    }

    /**
     * The result is 31 + number. For example, number 4 gives 35, whatever the other fields hold.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + number;
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // The class check above already guarantees this cast succeeds.
        final QuestionDefinition other = (QuestionDefinition) obj;
        if (number != other.number) {
            return false;
        }
        return true;
    }

    /**
     * Omits commentHint, answerDigitsShowingTakePhotos and showTakePhotosAnswerCondition, so
     * logged output does not show the photo-related settings.
     */
    @Override
    public String toString() {
        return "QuestionDefinition [number=" + number + ", allowedAnswerOption=" + allowedAnswerOption
                + ", allowedAnswerDigits=" + allowedAnswerDigits + ", answerDigitsRecommendingHotlineCall="
                + answerDigitsRecommendingHotlineCall + ", answerDigitsShowingConfirmationText=" + answerDigitsShowingConfirmationText
                + ", whenToAsk=" + whenToAsk + ", showConfirmationTextAnswerCondition="
                + showConfirmationTextAnswerCondition + ", hotlineCallCondition=" + hotlineCallCondition
                + ", questionText=" + questionText + ", confirmationText=" + confirmationText + ", order="
                + order + "]";
    }

}
