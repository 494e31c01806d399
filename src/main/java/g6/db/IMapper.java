/*
 * Copies data between a DBObject and an existing object, filling the second argument in place.
 */
package g6.db;

import com.mongodb.DBObject;

public interface IMapper {
    void toPojo(DBObject from, Object to);
    void fromPojo(Object from, DBObject to);
}
