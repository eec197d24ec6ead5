package com.reactlibrary.model;

import java.util.List;

/**
 * A failed request as JS reports it: the GraphQL errors of the response under "error".
 */
public class ErrorModel {

    /**
     * Any level may be null when the JSON lacks it, so check error and graphQLErrors before
     * reading messages.
     */
    private Error error;

    public Error getError() {
        return error;
    }

    public static class Error {
        private List<GraphQLError> graphQLErrors;

        public List<GraphQLError> getGraphQLErrors() {
            return graphQLErrors;
        }
    }

    public static class GraphQLError {
        private String message;

        public String getMessage() {
            return message;
        }
    }
}
