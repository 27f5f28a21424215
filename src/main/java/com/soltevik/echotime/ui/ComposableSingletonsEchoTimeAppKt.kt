/*
 * Holds composable content lambdas as single shared instances, so EchoTimeApp code can pass the
 * same content object on every composition instead of building a new one each time. Each property
 * calls composableLambdaInstance once, while the object is initialized on first access, binding an
 * Int group key to a function reference; no property reads state or captures values. Callers
 * invoke a property with a Composer and a change bitmask, plus a RowScope or LazyItemScope
 * receiver where its type has one. The instance forwards that call to its referenced block.
 * Because the instances are never replaced, a parameter holding one of them compares equal from
 * one composition to the next.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambdas for EchoTimeApp; each wraps its body function under a fixed key, untracked.
@Suppress("PrivatePropertyName", "unused", "UNCHECKED_CAST", "ObjectPropertyName")
internal object `ComposableSingletons$EchoTimeAppKt` {
    /**
     * A RowScope receiver means this content is meant for a Row-shaped slot, and its block can use
     * that scope's modifiers such as weight or align. The key 298787419 identifies the group that
     * the composer starts around the block each time this value is invoked.
     */
    internal val `lambda$298787419`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 298787419,
        tracked = false,
        block = ::`lambda_298787419$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * composableLambdaInstance returns an object that implements function types of several
     * arities, and the cast picks the three-argument one of receiver, Composer and Int. Generic
     * parameters are erased, so the cast cannot check them; the referenced block must itself take
     * exactly these three parameters, or the mismatch only surfaces as a failure when the value is
     * invoked.
     */
    internal val `lambda$1702656605`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 1702656605,
        tracked = false,
        block = ::`lambda_1702656605$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * The two-parameter type has no receiver, so this value fits any slot typed as plain
     * composable content. The Int is the change bitmask that the composer passes through to the
     * block. The negative key -739556638 is an ordinary Int, since any Int value is accepted as a
     * group key.
     */
    internal val `_lambda$_739556638`: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -739556638,
        tracked = false,
        block = ::`lambda__739556638$lambda$0`
    ) as (Composer, Int) -> Unit

    /**
     * With tracked = false the instance does not record which composition scopes call it. That is
     * enough here because its block is fixed at creation and never swapped for another, so there
     * is never a change that callers would need to hear about.
     */
    internal val `_lambda$_37622045`: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -37622045,
        tracked = false,
        block = ::`lambda__37622045$lambda$0`
    ) as (Composer, Int) -> Unit

    /**
     * Properties are built in declaration order when the object is first touched, and none refers
     * to another. Entries can therefore be reordered or removed without affecting the rest, as
     * long as no caller still uses a removed one.
     */
    internal val `lambda$2072469485`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 2072469485,
        tracked = false,
        block = ::`lambda_2072469485$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * Invoking this value opens a restart group keyed -598277973. If the block reads state that
     * later changes, the composer can rerun just this group rather than the caller that passed it
     * in.
     */
    internal val `_lambda$_598277973`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -598277973,
        tracked = false,
        block = ::`lambda__598277973$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * Worked example: a caller that passes this value on two compositions in a row hands over the
     * same object both times. The equality check on that parameter yields true, so the caller's
     * own group may be skipped when nothing else changed.
     */
    internal val `lambda$1366775302`: (Composer, Int) -> Unit = composableLambdaInstance(
        key = 1366775302,
        tracked = false,
        block = ::`lambda_1366775302$lambda$0`
    ) as (Composer, Int) -> Unit

    internal val `lambda$31401573`: (Composer, Int) -> Unit = composableLambdaInstance(
        key = 31401573,
        tracked = false,
        block = ::`lambda_31401573$lambda$0`
    ) as (Composer, Int) -> Unit

    internal val `lambda$587606809`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 587606809,
        tracked = false,
        block = ::`lambda_587606809$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `lambda$1991475995`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 1991475995,
        tracked = false,
        block = ::`lambda_1991475995$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * Keeping this as a val on an object, not a lambda written at the call site, is what makes the
     * instance shared. A lambda written inline at the call site would be a new object for each
     * composition unless it were remembered.
     */
    internal val `_lambda$_450737248`: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -450737248,
        tracked = false,
        block = ::`lambda__450737248$lambda$0`
    ) as (Composer, Int) -> Unit

    internal val `lambda$251197345`: (Composer, Int) -> Unit = composableLambdaInstance(
        key = 251197345,
        tracked = false,
        block = ::`lambda_251197345$lambda$0`
    ) as (Composer, Int) -> Unit

    internal val `_lambda$_712346838`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -712346838,
        tracked = false,
        block = ::`lambda__712346838$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `_lambda$_1580274200`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -1580274200,
        tracked = false,
        block = ::`lambda__1580274200$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `_lambda$_1312431037`: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -1312431037,
        tracked = false,
        block = ::`lambda__1312431037$lambda$0`
    ) as (Composer, Int) -> Unit

    internal val `_lambda$_1746394718`: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -1746394718,
        tracked = false,
        block = ::`lambda__1746394718$lambda$0`
    ) as (Composer, Int) -> Unit

    internal val `_lambda$_567937143`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -567937143,
        tracked = false,
        block = ::`lambda__567937143$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `_lambda$_1435864505`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -1435864505,
        tracked = false,
        block = ::`lambda__1435864505$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `_lambda$_1168021342`: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -1168021342,
        tracked = false,
        block = ::`lambda__1168021342$lambda$0`
    ) as (Composer, Int) -> Unit

    internal val `_lambda$_1601985023`: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -1601985023,
        tracked = false,
        block = ::`lambda__1601985023$lambda$0`
    ) as (Composer, Int) -> Unit

    internal val `_lambda$_180090742`: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -180090742,
        tracked = false,
        block = ::`lambda__180090742$lambda$0`
    ) as (Composer, Int) -> Unit

    /**
     * A LazyItemScope receiver means this block runs as the content of a lazy list item. It can
     * use that scope's modifiers, such as fillParentMaxWidth, which size the item relative to the
     * list's viewport.
     */
    internal val `_lambda$_767216270`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -767216270,
        tracked = false,
        block = ::`lambda__767216270$lambda$0`
    ) as (LazyItemScope, Composer, Int) -> Unit

    /**
     * Its own key, -125536229, keeps this item content's group apart from that of the -767216270
     * entry, even though both share the same LazyItemScope signature.
     */
    internal val `_lambda$_125536229`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -125536229,
        tracked = false,
        block = ::`lambda__125536229$lambda$0`
    ) as (LazyItemScope, Composer, Int) -> Unit

    internal val `_lambda$_288678922`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -288678922,
        tracked = false,
        block = ::`lambda__288678922$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `_lambda$_1358620337`: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -1358620337,
        tracked = false,
        block = ::`lambda__1358620337$lambda$0`
    ) as (Composer, Int) -> Unit

    /**
     * Keys cover nearly the whole signed Int range, from 2145776929 here, just below Int.MAX_VALUE
     * (2147483647), down to -2138197297 further on, near Int.MIN_VALUE. Only each value's role as
     * a distinct group key matters, not its size or sign.
     */
    internal val `lambda$2145776929`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 2145776929,
        tracked = false,
        block = ::`lambda_2145776929$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `lambda$1970064378`: (Composer, Int) -> Unit = composableLambdaInstance(
        key = 1970064378,
        tracked = false,
        block = ::`lambda_1970064378$lambda$0`
    ) as (Composer, Int) -> Unit

    internal val `lambda$762596117`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 762596117,
        tracked = false,
        block = ::`lambda_762596117$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `_lambda$_2099255469`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -2099255469,
        tracked = false,
        block = ::`lambda__2099255469$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `_lambda$_1865358020`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -1865358020,
        tracked = false,
        block = ::`lambda__1865358020$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `lambda$359611109`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 359611109,
        tracked = false,
        block = ::`lambda_359611109$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `lambda$1753991118`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 1753991118,
        tracked = false,
        block = ::`lambda_1753991118$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `_lambda$_1529951345`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -1529951345,
        tracked = false,
        block = ::`lambda__1529951345$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * The UNCHECKED_CAST suppression on the object covers this cast and every other one like it.
     * Without it, each property would raise a compiler warning for casting to a generic function
     * type.
     */
    internal val `_lambda$_1404795606`: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -1404795606,
        tracked = false,
        block = ::`lambda__1404795606$lambda$0`
    ) as (Composer, Int) -> Unit

    internal val `lambda$217262923`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 217262923,
        tracked = false,
        block = ::`lambda_217262923$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `_lambda$_212395383`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -212395383,
        tracked = false,
        block = ::`lambda__212395383$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `_lambda$_87239644`: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -87239644,
        tracked = false,
        block = ::`lambda__87239644$lambda$0`
    ) as (Composer, Int) -> Unit

    internal val `_lambda$_1885067930`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -1885067930,
        tracked = false,
        block = ::`lambda__1885067930$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `lambda$1865026792`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 1865026792,
        tracked = false,
        block = ::`lambda_1865026792$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `_lambda$_2116084691`: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -2116084691,
        tracked = false,
        block = ::`lambda__2116084691$lambda$0`
    ) as (Composer, Int) -> Unit

    /**
     * When adding an entry in this pattern, the key, the function type in the cast and the
     * referenced block's parameters must all agree. The key should also differ from every existing
     * one, so two contents never open groups under the same key.
     */
    internal val `lambda$1027679338`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 1027679338,
        tracked = false,
        block = ::`lambda_1027679338$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `_lambda$_1548629338`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -1548629338,
        tracked = false,
        block = ::`lambda__1548629338$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `_lambda$_2138197297`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -2138197297,
        tracked = false,
        block = ::`lambda__2138197297$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `lambda$1188809070`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 1188809070,
        tracked = false,
        block = ::`lambda_1188809070$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `lambda$220848141`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 220848141,
        tracked = false,
        block = ::`lambda_220848141$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `lambda$1399161449`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 1399161449,
        tracked = false,
        block = ::`lambda_1399161449$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `_lambda$_2124533820`: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -2124533820,
        tracked = false,
        block = ::`lambda__2124533820$lambda$0`
    ) as (Composer, Int) -> Unit

    internal val `lambda$1616485732`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 1616485732,
        tracked = false,
        block = ::`lambda_1616485732$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `_lambda$_856856101`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -856856101,
        tracked = false,
        block = ::`lambda__856856101$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `lambda$685992065`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 685992065,
        tracked = false,
        block = ::`lambda_685992065$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * Content of this no-receiver shape can be invoked from any composable context. Entries with a
     * RowScope or LazyItemScope receiver need a receiver of that scope to call them.
     */
    internal val `lambda$1168999686`: (Composer, Int) -> Unit = composableLambdaInstance(
        key = 1168999686,
        tracked = false,
        block = ::`lambda_1168999686$lambda$0`
    ) as (Composer, Int) -> Unit

    internal val `_lambda$_1915563227`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -1915563227,
        tracked = false,
        block = ::`lambda__1915563227$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `lambda$388386318`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 388386318,
        tracked = false,
        block = ::`lambda_388386318$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `lambda$1559594989`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 1559594989,
        tracked = false,
        block = ::`lambda_1559594989$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `_lambda$_1564163636`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -1564163636,
        tracked = false,
        block = ::`lambda__1564163636$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `_lambda$_1651484376`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -1651484376,
        tracked = false,
        block = ::`lambda__1651484376$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `_lambda$_1451170109`: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -1451170109,
        tracked = false,
        block = ::`lambda__1451170109$lambda$0`
    ) as (Composer, Int) -> Unit

    internal val `lambda$1228629916`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 1228629916,
        tracked = false,
        block = ::`lambda_1228629916$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * Because the object is a Kotlin singleton, every caller in the module reading this property
     * gets the same instance. Initialization of the whole object happens once per class loader, on
     * the first access to any of its properties.
     */
    internal val `_lambda$_784709661`: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -784709661,
        tracked = false,
        block = ::`lambda__784709661$lambda$0`
    ) as (Composer, Int) -> Unit

    internal val `lambda$1259893293`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 1259893293,
        tracked = false,
        block = ::`lambda_1259893293$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `lambda$830234987`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 830234987,
        tracked = false,
        block = ::`lambda_830234987$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `lambda$575725330`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 575725330,
        tracked = false,
        block = ::`lambda_575725330$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `_lambda$_1313727015`: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -1313727015,
        tracked = false,
        block = ::`lambda__1313727015$lambda$0`
    ) as (Composer, Int) -> Unit

    internal val `_lambda$_1277436855`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -1277436855,
        tracked = false,
        block = ::`lambda__1277436855$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `lambda$1292688203`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 1292688203,
        tracked = false,
        block = ::`lambda_1292688203$lambda$0`
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * Both this property and the object are internal, so only code compiled in the same module can
     * reach them. Like every other entry, the value is created together with the rest of the
     * object on first access and held for the life of the process.
     */
    internal val `_lambda$_269974192`: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -269974192,
        tracked = false,
        block = ::`lambda__269974192$lambda$0`
    ) as (Composer, Int) -> Unit
}
