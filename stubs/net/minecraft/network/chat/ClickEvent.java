// Stand-in for Minecraft's ClickEvent: only what the mod calls.
package net.minecraft.network.chat;

public class ClickEvent {
    public enum Action {
        /**
         * Minecraft also has open_url, suggest_command and more, which getByName here answers with
         * null.
         */
        RUN_COMMAND("run_command");
        private final String name;
        Action(String name) { this.name = name; }
        public String getName() { return name; }
        public static Action getByName(String name) {
            for (Action a : values()) if (a.name.equals(name)) return a;
            return null;
        }
    }

    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) { this.action = action; this.value = value; }
    public Action m_130622_() { return action; }
    public String m_130623_() { return value; }
    @Override public boolean equals(Object o) { return o instanceof ClickEvent c && c.action == action && c.value.equals(value); }
    @Override public int hashCode() { return action.hashCode() * 31 + value.hashCode(); }
}
