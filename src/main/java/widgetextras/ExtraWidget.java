package widgetextras;

/**
 * Base of an extra editor UI widget that the editor's event registry (editor.registry.UiRegistry) knows;
 * it subscribes to no state event of its own (see ExtraWidgetCalls).
 */
public abstract class ExtraWidget {
}
