/*
 * A read-only reply: the status code plus a nested body whose one list, r, holds the RItem person
 * types. Either part stays null when the reply leaves it out.
 */
package ir.co.quaberex.dastine.model.webservice;

import java.util.List;

/**
 * Reply listing the person types in body.r.
 */
public class GetPersonTypesResponse {
    private Code code;
    private PersonTypes body;

    public Code getCode() {
        return code;
    }

    public PersonTypes getBody() {
        return body;
    }

    public static class PersonTypes {
        private List<RItem> r;

        public List<RItem> getR() {
            return r;
        }
    }
}
