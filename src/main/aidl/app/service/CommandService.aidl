package app.service;

/**
 * Binder interface of the privileged helper app com.ralvaza.samservices, which runs the network
 * commands that this app may not run itself.
 */
interface CommandService {
    String getVersion();

    void execute(String command, String params);

    String readOutput(String ifname);
}
