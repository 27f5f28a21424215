package com.soltevik.echotime.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Composable lambda singletons shared by the app screens, each exposed through an internal getter.
object ComposableSingletonsEchoTimeAppKt {
    /**
     * Each lambda is built once, when this object is first accessed, and its getter hands back
     * that same instance on every call. The reference never changes, so a composable that takes it
     * as a parameter sees an equal value on every recomposition. This parameter alone therefore
     * never forces the caller to recompose. Building a new lambda inside the getter would return a
     * fresh instance each time and lose that.
     */
    private val _lambda_1312431037 : @Composable () -> Unit = { lambdaBody1312431037() }

    /**
     * The RowScope receiver means this lambda only fits slots typed RowScope.() -> Unit, such as
     * Material3 Button content. Changing it to a plain () -> Unit breaks those call sites with a
     * type mismatch.
     */
    private val _lambda_1435864505 : @Composable RowScope.() -> Unit = { lambdaBody1435864505() }

    /**
     * The initializer only wraps a call, and the body does not run until the lambda is invoked
     * during composition. So the declaration order of these properties has no effect, and none of
     * them depends on another being set first.
     */
    private val _lambda_1168021342 : @Composable () -> Unit = { lambdaBody1168021342() }

    private val _lambda_125536229 : @Composable LazyItemScope.() -> Unit = { lambdaBody125536229() }

    /**
     * These lambdas capture nothing and are shared by every caller. Any state the body needs must
     * be created inside the body during composition, for example with remember, rather than held
     * in this object. Otherwise one screen's state would leak into every other user.
     */
    private val _lambda_1358620337 : @Composable () -> Unit = { lambdaBody1358620337() }

    private val _lambda_1529951345 : @Composable RowScope.() -> Unit = { lambdaBody1529951345() }

    private val _lambda_1404795606 : @Composable () -> Unit = { lambdaBody1404795606() }

    private val _lambda_1548629338 : @Composable RowScope.() -> Unit = { lambdaBody1548629338() }

    private val _lambda_1451170109 : @Composable () -> Unit = { lambdaBody1451170109() }

    private val _lambda_1313727015 : @Composable () -> Unit = { lambdaBody1313727015() }

    private val _lambda_1277436855 : @Composable RowScope.() -> Unit = { lambdaBody1277436855() }

    private val _lambda_1454860305 : @Composable RowScope.() -> Unit = { lambdaBody1454860305() }

    private val _lambda_104942663 : @Composable () -> Unit = { lambdaBody104942663() }

    private val _lambda_1286365137 : @Composable () -> Unit = { lambdaBody1286365137() }

    private val _lambda_1429562080 : @Composable () -> Unit = { lambdaBody1429562080() }

    /**
     * This is declared as a RowScope extension, so it can only be called where a RowScope receiver
     * is in scope. It uses none of the receiver's members, so the receiver only restricts where it
     * may be called from.
     */
    @Composable
    private fun RowScope.lambdaBody2090478755() {
        // The label is a fixed literal, so it is the same on every call and does not follow the
        // device language.
        Text(text = "创建")
    }

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1312431037(): @Composable () -> Unit = _lambda_1312431037

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1435864505(): @Composable RowScope.() -> Unit = _lambda_1435864505

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1168021342(): @Composable () -> Unit = _lambda_1168021342

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda125536229(): @Composable LazyItemScope.() -> Unit = _lambda_125536229

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1358620337(): @Composable () -> Unit = _lambda_1358620337

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1529951345(): @Composable RowScope.() -> Unit = _lambda_1529951345

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1404795606(): @Composable () -> Unit = _lambda_1404795606

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1548629338(): @Composable RowScope.() -> Unit = _lambda_1548629338

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1451170109(): @Composable () -> Unit = _lambda_1451170109

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1313727015(): @Composable () -> Unit = _lambda_1313727015

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1277436855(): @Composable RowScope.() -> Unit = _lambda_1277436855

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1454860305(): @Composable RowScope.() -> Unit = _lambda_1454860305

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda104942663(): @Composable () -> Unit = _lambda_104942663

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1286365137(): @Composable () -> Unit = _lambda_1286365137

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1429562080(): @Composable () -> Unit = _lambda_1429562080

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1580274200(): @Composable RowScope.() -> Unit = _lambda_1580274200

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1746394718(): @Composable () -> Unit = _lambda_1746394718

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1601985023(): @Composable () -> Unit = _lambda_1601985023

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda180090742(): @Composable () -> Unit = _lambda_180090742

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1865358020(): @Composable RowScope.() -> Unit = _lambda_1865358020

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1885067930(): @Composable RowScope.() -> Unit = _lambda_1885067930

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1915563227(): @Composable RowScope.() -> Unit = _lambda_1915563227

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1564163636(): @Composable RowScope.() -> Unit = _lambda_1564163636

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1651484376(): @Composable RowScope.() -> Unit = _lambda_1651484376

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1636988508(): @Composable () -> Unit = _lambda_1636988508

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1649450293(): @Composable () -> Unit = _lambda_1649450293

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1563225930(): @Composable RowScope.() -> Unit = _lambda_1563225930

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1915058587(): @Composable RowScope.() -> Unit = _lambda_1915058587

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1736856401(): @Composable RowScope.() -> Unit = _lambda_1736856401

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda157487015(): @Composable RowScope.() -> Unit = _lambda_157487015

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda2005118877(): @Composable RowScope.() -> Unit = _lambda_2005118877

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda2099255469(): @Composable RowScope.() -> Unit = _lambda_2099255469

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda2116084691(): @Composable () -> Unit = _lambda_2116084691

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda212395383(): @Composable RowScope.() -> Unit = _lambda_212395383

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda2124533820(): @Composable () -> Unit = _lambda_2124533820

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda2138197297(): @Composable RowScope.() -> Unit = _lambda_2138197297

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda269974192(): @Composable () -> Unit = _lambda_269974192

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda273500976(): @Composable () -> Unit = _lambda_273500976

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda288678922(): @Composable RowScope.() -> Unit = _lambda_288678922

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda337263265(): @Composable RowScope.() -> Unit = _lambda_337263265

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda37622045(): @Composable () -> Unit = _lambda_37622045

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda450737248(): @Composable () -> Unit = _lambda_450737248

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda460246396(): @Composable () -> Unit = _lambda_460246396

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda567937143(): @Composable RowScope.() -> Unit = _lambda_567937143

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda598277973(): @Composable RowScope.() -> Unit = _lambda_598277973

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda651856686(): @Composable RowScope.() -> Unit = _lambda_651856686

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda661691160(): @Composable RowScope.() -> Unit = _lambda_661691160

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda672054374(): @Composable () -> Unit = _lambda_672054374

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda688396812(): @Composable () -> Unit = _lambda_688396812

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda712346838(): @Composable RowScope.() -> Unit = _lambda_712346838

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda739556638(): @Composable () -> Unit = _lambda_739556638

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda767216270(): @Composable LazyItemScope.() -> Unit = _lambda_767216270

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda784709661(): @Composable () -> Unit = _lambda_784709661

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda856856101(): @Composable RowScope.() -> Unit = _lambda_856856101

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda87239644(): @Composable () -> Unit = _lambda_87239644

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda916372154(): @Composable RowScope.() -> Unit = _lambda_916372154

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda973534245(): @Composable RowScope.() -> Unit = _lambda_973534245

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1027679338(): @Composable RowScope.() -> Unit = lambda_1027679338

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1142725129(): @Composable RowScope.() -> Unit = lambda_1142725129

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1168999686(): @Composable () -> Unit = lambda_1168999686

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1188809070(): @Composable RowScope.() -> Unit = lambda_1188809070

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1228629916(): @Composable RowScope.() -> Unit = lambda_1228629916

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1259893293(): @Composable RowScope.() -> Unit = lambda_1259893293

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1292688203(): @Composable RowScope.() -> Unit = lambda_1292688203

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1308634184(): @Composable () -> Unit = lambda_1308634184

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1326786717(): @Composable RowScope.() -> Unit = lambda_1326786717

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1366775302(): @Composable () -> Unit = lambda_1366775302

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1383882149(): @Composable RowScope.() -> Unit = lambda_1383882149

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1399161449(): @Composable RowScope.() -> Unit = lambda_1399161449

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1459285873(): @Composable () -> Unit = lambda_1459285873

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1480086088(): @Composable () -> Unit = lambda_1480086088

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1532520574(): @Composable RowScope.() -> Unit = lambda_1532520574

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1559594989(): @Composable RowScope.() -> Unit = lambda_1559594989

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1560595312(): @Composable () -> Unit = lambda_1560595312

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1567447986(): @Composable RowScope.() -> Unit = lambda_1567447986

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1616485732(): @Composable RowScope.() -> Unit = lambda_1616485732

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1673017289(): @Composable () -> Unit = lambda_1673017289

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1689242682(): @Composable () -> Unit = lambda_1689242682

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1702656605(): @Composable RowScope.() -> Unit = lambda_1702656605

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1753991118(): @Composable RowScope.() -> Unit = lambda_1753991118

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1865026792(): @Composable RowScope.() -> Unit = lambda_1865026792

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1943995380(): @Composable RowScope.() -> Unit = lambda_1943995380

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1970064378(): @Composable () -> Unit = lambda_1970064378

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda1991475995(): @Composable RowScope.() -> Unit = lambda_1991475995

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda2072469485(): @Composable RowScope.() -> Unit = lambda_2072469485

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda2090478755(): @Composable RowScope.() -> Unit = lambda_2090478755

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda2144195292(): @Composable RowScope.() -> Unit = lambda_2144195292

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda2145776929(): @Composable RowScope.() -> Unit = lambda_2145776929

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda217262923(): @Composable RowScope.() -> Unit = lambda_217262923

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda220848141(): @Composable RowScope.() -> Unit = lambda_220848141

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda251197345(): @Composable () -> Unit = lambda_251197345

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda28566279(): @Composable RowScope.() -> Unit = lambda_28566279

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda298787419(): @Composable RowScope.() -> Unit = lambda_298787419

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda31401573(): @Composable () -> Unit = lambda_31401573

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda359611109(): @Composable RowScope.() -> Unit = lambda_359611109

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda388386318(): @Composable RowScope.() -> Unit = lambda_388386318

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda418088106(): @Composable () -> Unit = lambda_418088106

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda488819524(): @Composable RowScope.() -> Unit = lambda_488819524

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda533723883(): @Composable () -> Unit = lambda_533723883

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda575725330(): @Composable RowScope.() -> Unit = lambda_575725330

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda587606809(): @Composable RowScope.() -> Unit = lambda_587606809

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda61512661(): @Composable RowScope.() -> Unit = lambda_61512661

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda629178669(): @Composable RowScope.() -> Unit = lambda_629178669

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda656203585(): @Composable RowScope.() -> Unit = lambda_656203585

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda685992065(): @Composable RowScope.() -> Unit = lambda_685992065

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda721454307(): @Composable () -> Unit = lambda_721454307

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda747567594(): @Composable () -> Unit = lambda_747567594

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda762596117(): @Composable RowScope.() -> Unit = lambda_762596117

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda782432083(): @Composable RowScope.() -> Unit = lambda_782432083

    /**
     * Get the lambda expression emitted by the Jetpack Compose compiler
     */
    internal fun getLambda830234987(): @Composable RowScope.() -> Unit = lambda_830234987
}
