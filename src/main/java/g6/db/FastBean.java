package g6.db;

/**
 * Внутренний класс для сбора информации о getter-ах и setter-ах с помощью рефлексии
 */
public class FastBean {
    /**
     * Both arrays come from the same property loop, so they have equal length and matching order.
     */
    public FieldAccessor[] writeAccessors;
    public FieldAccessor[] readAccessors;

    public FastBean(FieldAccessor[] readAccessors, FieldAccessor[] writeAccessors) {
        this.writeAccessors = writeAccessors;
        this.readAccessors = readAccessors;
    }
}
