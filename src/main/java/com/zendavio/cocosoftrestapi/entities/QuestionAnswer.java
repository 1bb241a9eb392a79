/*
 * Records one answer to a numbered question for a reservation, with a comment and optional image
 * URLs. Equality rests on the question number alone, so two answers to the same question count as
 * duplicates even across different reservations.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.util.ArrayList;

/**
 * Represents a question and an answer but that variant with a simple String comment.
 */
public class QuestionAnswer {

    /**
     * The answer field is a plain int, so nothing in this class limits it to these two codes.
     */
    public final static int ANSWER_YES = 0x0A;
    public final static int ANSWER_NO = 0x0C;

    private int questionNo;
    private int answer;
    private int reservationId;
    private String comment;

    /**
     * The constructor does not set this field, so it stays null until setImageUrls is called. The
     * setter keeps the caller's list itself, not a copy.
     */
    private ArrayList<String> imageUrls;

    public QuestionAnswer(final int questionNo, final int answer, final int reservationId, final String comment) {
        this.questionNo = questionNo;
        this.answer = answer;
        this.reservationId = reservationId;
        this.comment = comment;
    }

    public ArrayList<String> getImageUrls() {
        return imageUrls;
    }

    public void setImageUrls(ArrayList<String> imageUrls) {
        this.imageUrls = imageUrls;
    }

    public int getAnswer() {
        return answer;
    }

    public int getQuestionNo() {
        return questionNo;
    }

    public String getComment() {
        return comment;
    }

    public int getReservationId() {
        return reservationId;
    }

    /**
     * Only questionNo is hashed, to match equals. For example, answers to question 3 with
     * different reservations get the same hash and compare equal, so a HashSet keeps only one of
     * them.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + questionNo;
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
        final QuestionAnswer other = (QuestionAnswer) obj;
        if (questionNo != other.questionNo) {
            return false;
        }
        return true;
    }

    /**
     * Leaves out comment and imageUrls.
     */
    @Override
    public String toString() {
        return "QuestionAnswer [questionNo=" + questionNo + ", answer=" + answer + ", reservationId="
                + reservationId + "]";
    }
}
