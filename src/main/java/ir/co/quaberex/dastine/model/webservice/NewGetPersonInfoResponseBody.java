package ir.co.quaberex.dastine.model.webservice;

/**
 * Body of the person-info reply.
 */
public class NewGetPersonInfoResponseBody {
    private Info info;

    public Info getInfo() {
        return info;
    }
}
