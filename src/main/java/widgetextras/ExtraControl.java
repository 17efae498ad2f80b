package widgetextras;

/**
 * Base of an extra editor UI control that the editor's event registry (editor.registry.UiRegistry) knows;
 * it subscribes to no state event of its own (see ExtraControlCalls).
 */
public abstract class ExtraControl {
}
