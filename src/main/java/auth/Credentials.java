/*
 * Mutable value object holding a token, a user name and a server; user and token can be replaced
 * after construction, while the server stays fixed.
 */
package auth;

public class Credentials {
    private String token;
    private String user;
    private String server;

    public Credentials(String token, String user, String server){
        this.token = token;
        this.user = user;
        this.server = server;
    }

    public String getServer() {
        return server;
    }
    public String getUser() {
        return user;
    }
    public String getToken() {
        return token;
    }

    public void setUser(String user) {
        this.user = user;
    }
    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is checked first; only when the objects differ and the other is a Credentials
        // are user, token and server compared with String.equals, and all three must match.
        boolean areEqual = super.equals(o);

        if(!areEqual && (o instanceof Credentials)){
            Credentials other = (Credentials)o;
            return getUser().equals(other.getUser())
                    && getToken().equals(other.getToken())
                    && getServer().equals(other.getServer());
        }

        return areEqual;
    }
}
