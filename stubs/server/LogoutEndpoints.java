// Stand-in for the product server: what a logout needs of it. The password login's logout calls
// nothing (the app drops its validation key); the server side that ends a session is the password
// changed elsewhere, after which the session's calls and the app's re-login are answered 401.
package server;

public class LogoutEndpoints implements ProductServer.Endpoints {

    @Override
    public void install(ProductServer server) {
        // The password logout calls no endpoint.
    }

    /** The account's password changed elsewhere: its sessions end and the old password is refused. */
    public static ProductServer.Account changePassword(ProductServer server, String userId, String password) {
        ProductServer.Account account = server.addAccount(userId, password);
        server.closeSessions(userId);
        return account;
    }
}
