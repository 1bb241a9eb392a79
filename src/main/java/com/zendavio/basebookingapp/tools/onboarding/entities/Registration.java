/*
 * Models a registration as a read-only tree of nested classes. The registration holds its overall
 * status, its next step and the status list of its steps. The next step holds its type and the
 * offered services, and each service holds credentials with a login or an API key. No constructor
 * or setter here assigns any field, so every value comes from whatever fills the object, and a
 * getter returns null for any field left unset.
 */
package com.zendavio.basebookingapp.tools.onboarding.entities;

import com.zendavio.basebookingapp.tools.onboarding.enums.ServiceType;
import com.zendavio.basebookingapp.tools.onboarding.enums.Status;
import com.zendavio.basebookingapp.tools.onboarding.enums.StepType;

import java.io.Serializable;
import java.util.List;

/**
 * A registration at the onboarding broker: its overall state, the step to do next with the
 * services (and their credentials) offered for it, and the state of every step.
 */
public class Registration implements Serializable {

    private String id;
    private Status overallStatus;
    private NextStepEntity nextStep;
    private List<StepStatus> stepStates;

    public String getId() {
        return id;
    }

    public Status getOverallStatus() {
        return overallStatus;
    }

    public NextStepEntity getNextStep() {
        return nextStep;
    }

    public List<StepStatus> getStepStates() {
        // Returns the held list itself, not a copy, so changes a caller makes show up in this
        // registration.
        return stepStates;
    }

    /**
     * Every nested class implements Serializable because serializing a Registration also writes
     * each object it references. A referenced object of a non-serializable class would make that
     * fail with NotSerializableException.
     */
    public static class NextStepEntity implements Serializable {

        private StepType type;
        private List<ServicesEntity> services;

        public StepType getType() {
            return type;
        }

        public List<ServicesEntity> getServices() {
            return services;
        }

        public static class ServicesEntity implements Serializable {

            private ServiceType service;
            private CredentialsEntity credentials;

            public ServiceType getService() {
                return service;
            }

            public CredentialsEntity getCredentials() {
                return credentials;
            }

            /**
             * What the app needs to use the service: a login (identity check) or an API key
             * (payment).
             */
            public static class CredentialsEntity implements Serializable {

                private LoginEntity login;
                private String apiKey;

                public LoginEntity getLogin() {
                    return login;
                }

                public String getApiKey() {
                    return apiKey;
                }

                public static class LoginEntity implements Serializable {

                    private String username;
                    private String password;

                    public String getUsername() {
                        return username;
                    }

                    public String getPassword() {
                        return password;
                    }
                }
            }
        }
    }
}
