// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.events.AbstractContainerEventHandler:
// holds the focused child and the drag state.
package net.minecraft.client.gui.components.events;

public abstract class AbstractContainerEventHandler implements ContainerEventHandler {
    private GuiEventListener focused;
    private boolean isDragging;

    @Override
    public boolean m_7282_() { return isDragging; }

    @Override
    public void m_7897_(boolean dragging) { this.isDragging = dragging; }

    @Override
    public GuiEventListener m_7222_() { return focused; }

    /** The old child loses focus and the new one gains it. */
    @Override
    public void m_7522_(GuiEventListener listener) {
        if (focused != null) focused.m_93692_(false);
        if (listener != null) listener.m_93692_(true);
        focused = listener;
    }

    @Override
    public void m_93692_(boolean focus) {}

    @Override
    public boolean m_93696_() { return m_7222_() != null; }
}
