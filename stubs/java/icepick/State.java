// Stand-in for Icepick's @State annotation (frankiesardo:icepick, not served by any registry): marks a field whose
// value Bridge/Icepick save into and restore from the instance-state Bundle. Kept at run time for reflection.
package icepick;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface State {
}
