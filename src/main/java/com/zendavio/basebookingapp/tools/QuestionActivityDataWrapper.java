package com.zendavio.basebookingapp.tools;

import com.zendavio.basebookingapp.activities.SendVCSForReservationActivity;
import com.zendavio.cocosoftrestapi.entities.QuestionDefinition;
import com.zendavio.cocosoftrestapi.entities.Reservation;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What the start/end screens need: the reservation, whether it is started or ended, and the
 * questions to ask first. Travels as the intent extra "data" and the fragment argument
 * "dataWrapper".
 */
public class QuestionActivityDataWrapper implements Serializable {

    private Reservation reservation;
    private SendVCSForReservationActivity.Command command;
    private ArrayList<QuestionDefinition> questionDefinitionArrayList;

    public QuestionActivityDataWrapper(Reservation reservation, SendVCSForReservationActivity.Command command,
                                       ArrayList<QuestionDefinition> questionDefinitionArrayList) {
        this.reservation = reservation;
        this.command = command;
        this.questionDefinitionArrayList = questionDefinitionArrayList;
    }

    public Reservation getReservation() {
        return reservation;
    }

    public void setReservation(Reservation reservation) {
        this.reservation = reservation;
    }

    public SendVCSForReservationActivity.Command getCommand() {
        return command;
    }

    public ArrayList<QuestionDefinition> getQuestionDefinitionArrayList() {
        return questionDefinitionArrayList;
    }
}
