/*
 * Draws a membership card: a vertical LinearLayout whose text rows depend on three cases (watch,
 * clickable with onOpen, or plain), over a background the view paints itself. onMeasure reserves
 * the right 36% of the width as padding so the text stays left of the crown, and onSizeChanged
 * rebuilds the rounded outline path that onDraw uses for clipping and for the border. onDraw fills
 * gradients, strokes 22 curves, then calls crown, which draws through facet and shine. All drawing
 * shares one Paint and one Path, so each step sets the style, alpha and shader it needs before
 * drawing.
 */
package dev.evnonix.game

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.widget.LinearLayout
import kotlin.math.min

/**
 * When watch is set, every size is compact; active switches the texts to their unlocked variants;
 * a non-null onOpen picks the button layout and makes the whole card clickable.
 */
class MemberCard(
    context: Context,
    private val watch: Boolean,
    active: Boolean,
    onOpen: (() -> Unit)? = null,
) : LinearLayout(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val outline = Path()
    private val frame = RectF()
    private val style = PanelStyle(context, watch)

    init {
        // LinearLayout skips onDraw when it has no background, so drawing has to be enabled for
        // the custom painting to appear.
        setWillNotDraw(false)
        orientation = VERTICAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(DeckStyle.dp(context, if (watch) 12 else 19), DeckStyle.dp(context, if (watch) 8 else 14), DeckStyle.dp(context, if (watch) 12 else 19), DeckStyle.dp(context, if (watch) 8 else 14))
        // There are three minimum heights: 63 on watch, 141 when the card has the extra button
        // row, and 117 for the price-row layout.
        minimumHeight = DeckStyle.dp(context, if (watch) 63 else if (onOpen != null) 141 else 117)
        addView(style.text("永久会员", if (watch) 15f else 23f, 0xfffff3d9.toInt(), true))
        val price = if (active) "已激活" else "¥5.90"
        if (watch) {
            // On watch the price and its suffix share one small line instead of the larger rows
            // used elsewhere.
            addView(style.text(price + if (active) "  ·  离线可用" else "  ·  买断", 11.5f, 0xfff8d49b.toInt()), LinearLayout.LayoutParams(-2, -2).apply { topMargin = DeckStyle.dp(context, 3) })
        } else {
            if (onOpen != null) {
                addView(style.text(if (active) "全部枪声与特效已解锁" else "解锁全部枪声和特效，不限次数", 13f, 0xffe2d4c4.toInt()),
                    LinearLayout.LayoutParams(-2, -2).apply { topMargin = DeckStyle.dp(context, 4) })
                // This text view acts as a pill button; its own padding and gold fill sit inside
                // the card's padding.
                addView(style.text(if (active) "管理会员  ›" else "¥5.90   查看权益  ›", 13f, 0xff38240f.toInt(), true).also { button ->
                    button.background = style.goldFill()
                    button.setPadding(DeckStyle.dp(context, 14), DeckStyle.dp(context, 6), DeckStyle.dp(context, 14), DeckStyle.dp(context, 6))
                }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = DeckStyle.dp(context, 14) })
            } else {
                // Without onOpen, the price is shown large, at 31 when inactive, with a short note
                // beside it; once active, the smaller "已激活" label replaces both.
                val row = style.row()
                row.addView(style.text(price, if (active) 19f else 31f, 0xfff8d49b.toInt(), true))
                if (!active) row.addView(style.text("一次买断", 12f, 0xfffff3d9.toInt()), LinearLayout.LayoutParams(-2, -2).apply { marginStart = DeckStyle.dp(context, 9) })
                addView(row, LinearLayout.LayoutParams(-2, -2).apply { topMargin = DeckStyle.dp(context, 6) })
            }
        }
        if (onOpen != null) {
            isFocusable = true
            contentDescription = "会员中心"
            setOnClickListener { onOpen() }
            // The third RippleDrawable argument is a mask, so the press ripple is limited to the
            // shape of that surface drawable.
            foreground = RippleDrawable(ColorStateList.valueOf(0x36fff1cf), null,
                DeckStyle.surface(context, Color.WHITE, 18))
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Keeps the text clear of the crown drawn on the right side.
        val right = (MeasureSpec.getSize(widthMeasureSpec) * .36f).toInt()
        // Padding is reset only when it differs, so later measure passes keep it. A 1000 px width
        // gives a right padding of 360.
        if (paddingRight != right) setPadding(paddingLeft, paddingTop, right, paddingBottom)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val radius = DeckStyle.dp(context, if (watch) 16 else 19).toFloat()
        // A half-density inset keeps the border, stroked at 0.85 density and centred on this path,
        // inside the view bounds.
        val inset = resources.displayMetrics.density * .5f
        frame.set(inset, inset, w - inset, h - inset)
        outline.reset()
        outline.addRoundRect(frame, radius, radius, Path.Direction.CW)
    }

    override fun onDraw(c: Canvas) {
        val width = width.toFloat()
        val height = height.toFloat()
        // Returns before the first layout, when the size is still zero and gradients would have no
        // extent.
        if (width <= 0f || height <= 0f) return
        val density = resources.displayMetrics.density
        val crystalX = width * (if (watch) .783f else .785f)
        val crystalY = height * .48f
        // For a 1000 by 400 card, crystalSize is min(355, 364) = 355, and the crown is centred at
        // (785, 192).
        val crystalSize = min(width * (if (watch) .34f else .355f), height * .91f)
        val saved = c.save()
        c.clipPath(outline)
        paint.style = Paint.Style.FILL
        // Alpha is reset because the shared paint still carries the alpha set by crown or shine
        // from the previous frame.
        paint.alpha = 255
        paint.shader = LinearGradient(0f, 0f, width, height,
            intArrayOf(0xff403024.toInt(), 0xff241f20.toInt(), 0xff241c19.toInt(), 0xff725032.toInt()),
            floatArrayOf(0f, .4f, .64f, 1f), Shader.TileMode.CLAMP)
        c.drawRect(frame, paint)
        // This warm glow centred on the crown is drawn over the base gradient; it fades to
        // transparent at 69% of the crown size.
        paint.shader = RadialGradient(crystalX, crystalY, crystalSize * .69f,
            0x96cb8436.toInt(), 0x00c4813d, Shader.TileMode.CLAMP)
        c.drawRect(frame, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = density * (if (watch) .42f else .52f)
        paint.shader = LinearGradient(0f, height, width, 0f,
            intArrayOf(0x1ae8ba78, 0x04fde5af, 0x73ffc880, 0x38ffe2b4),
            floatArrayOf(0f, .42f, .75f, 1f), Shader.TileMode.CLAMP)
        // As p runs from 0 to 1 in 22 steps, each curve starts lower on the left (0.64h to 1.26h)
        // and ends lower on the right (-0.1h to 0.56h), giving a fanned set of lines.
        for (i in 0 until 22) {
            val p = i / 21f
            path.reset()
            path.moveTo(-width * .05f, height * (.64f + .62f * p))
            path.cubicTo(width * .37f, height * (1.4f - .45f * p), width * .56f, height * (.25f + 1.32f * p), width * 1.09f, height * (-.1f + .66f * p))
            c.drawPath(path, paint)
        }
        paint.shader = null
        // Crown coordinates span about ±54 units, so scaling by crystalSize/120 maps 120 units
        // onto crystalSize. With 355 px that is about 2.96 px per unit, rotated 11 degrees
        // anticlockwise.
        c.translate(crystalX, crystalY); c.scale(crystalSize / 120f, crystalSize / 120f); c.rotate(-11f)
        crown(c)
        // Restoring here removes both the clip and the crown transform, so the border below is
        // drawn in view coordinates and is not cut by the clip.
        c.restoreToCount(saved)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = density * .85f
        paint.shader = LinearGradient(0f, 0f, width, height,
            intArrayOf(0xb9ffe7ac.toInt(), 0x427a5e42, 0x8ce2ae70.toInt(), 0xd4ffeac1.toInt()),
            null, Shader.TileMode.CLAMP)
        c.drawPath(outline, paint); paint.shader = null
    }

    /**
     * Fills a four-pointed sparkle from quadratic curves pulled to the centre: the vertical arms
     * have length r and the horizontal arms 0.72r. It uses the current style, which crown leaves
     * as FILL, and it needs the shader cleared.
     */
    private fun shine(c: Canvas, x: Float, y: Float, r: Float) {
        paint.color = 0xfffff4cd.toInt(); path.reset()
        path.moveTo(x, y - r); path.quadTo(x, y, x + r * .72f, y)
        path.quadTo(x, y, x, y + r); path.quadTo(x, y, x - r * .72f, y)
        path.quadTo(x, y, x, y - r); c.drawPath(path, paint)
    }

    /**
     * pts holds x,y pairs: the first pair starts the polygon and each later pair adds a corner
     * before it is closed, so the count must be even. The gradient spans fixed crown coordinates,
     * so every facet shares one light direction.
     */
    private fun facet(c: Canvas, a: Long, b: Long, vararg pts: Int) {
        path.reset(); path.moveTo(pts[0].toFloat(), pts[1].toFloat())
        var i = 2; while (i < pts.size) { path.lineTo(pts[i].toFloat(), pts[i + 1].toFloat()); i += 2 }
        path.close(); paint.shader = LinearGradient(-8f, -35f, 8f, 29f, a.toInt(), b.toInt(), Shader.TileMode.CLAMP)
        c.drawPath(path, paint)
    }

    private fun crown(c: Canvas) {
        // A faint ring at radius 49 and two arcs at 54 frame the crown. Both are stroked in crown
        // units, so their thickness scales with crystalSize.
        paint.style = Paint.Style.STROKE; paint.color = 0x50ffdb93; paint.strokeWidth = .65f
        c.drawCircle(0f, 0f, 49f, paint); c.drawArc(-54f, -54f, 54f, 54f, 195f, 116f, false, paint); c.drawArc(-54f, -54f, 54f, 54f, 14f, 88f, false, paint)
        // A dark radial oval under the crown serves as its shadow; alpha is restored after the
        // translucent ring colour.
        paint.style = Paint.Style.FILL; paint.alpha = 255; paint.shader = RadialGradient(0f, 31f, 44f, 0x9c160c08.toInt(), 0x00160c08, Shader.TileMode.CLAMP)
        c.drawOval(-47f, 24f, 45f, 41f, paint)
        // The facets are painted in order, so later ones cover earlier ones: first the dark back
        // outline, then the lit front outline, then the inner faces, the band and the centre gem.
        facet(c, 0xffb37839L, 0xff4d270eL, -42, -23, -20, -6, 0, -36, 19, -7, 43, -22, 30, 25, 0, 33, -30, 26)
        facet(c, 0xfff6cd78L, 0xff88450bL, -42, -26, -19, -8, 0, -38, 19, -8, 42, -26, 29, 19, 0, 26, -29, 19)
        facet(c, 0xfffff7cdL, 0xffca8226L, -42, -26, -19, -8, -29, 19)
        facet(c, 0xffe7a342L, 0xffffe69dL, -19, -8, 0, 23, -29, 19)
        facet(c, 0xfffff9dbL, 0xffedac40L, 0, -38, 0, 23, -19, -8)
        facet(c, 0xfff6b448L, 0xffffe99cL, 0, -38, 19, -8, 0, 23)
        facet(c, 0xffb96818L, 0xffffe587L, 19, -8, 29, 19, 0, 23)
        facet(c, 0xfffff5afL, 0xffcc791bL, 42, -26, 29, 19, 19, -8)
        facet(c, 0xfffef5d7L, 0xfff0af3cL, -29, 22, 0, 26, 29, 22, 28, 28, 0, 32, -28, 28)
        facet(c, 0xffcf8521L, 0xff925417L, 0, 26, 29, 22, 28, 28, 0, 32)
        facet(c, 0xfffff8ddL, 0xfffae6a9L, 0, -12, 9, 0, 0, 13, -9, 0)
        facet(c, 0xff864214L, 0xff341e10L, 0, -9, 6, 0, 0, 9, -6, 0)
        facet(c, 0xfff6b854L, 0xffa45e16L, 0, -9, 6, 0, 0, 9)
        paint.shader = null
        // Shines come last so they sit on top of the facets at the tips and edges.
        shine(c, -42f, -26f, 7f); shine(c, 0f, -39f, 6f); shine(c, 47f, -34f, 4f)
        shine(c, 38f, 28f, 6f); shine(c, -49f, 8f, 3f)
    }
}
