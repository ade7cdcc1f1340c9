/**
 * Holds a script as rows of command bytes; execute runs all rows through CommandInterpreter, and
 * clear releases them.
 */
public final class CommandBuffer {

    public byte[][] commands;
    
    public final void clear() {
        for (int i = 0; i < commands.length; ++i) {
            commands[i] = null;
        }
        commands = null;
    }

    public final void execute() {
        CommandInterpreter.runCommands(commands, 0, commands.length);
    }
}
