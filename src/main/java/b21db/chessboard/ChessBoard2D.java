/*
 * Draws an 8×8 chess board as an Android view, turns taps into moves and animates moving pieces.
 * Board state is the shared static position array, index y*8+x with files a–h on x and ranks 1–8
 * on y, 0 empty, 1–6 one side and 7–12 the other; onDraw paints it square by square with font
 * glyphs and outline highlights. Taps go through a GestureDetector to handleClick, which first
 * selects one of the player's pieces and then hands a from/to pair to makeMove, which asks the
 * static GameController for a new FEN and reparses position from it. setGameController must run
 * before any move, and setAnimMove fills AnimInfo, which onDraw uses to hide squares and to
 * schedule redraws until the animation ends.
 */
package b21db.chessboard;

import android.activities.MainActivity;
import android.activities.PlayActivity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.fragments.PlayFragment;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import b21.util.Util;

import b21client.Client;
import b21client.GameManager;

import b21db.engine.ChessEngine;
import b21db.game.GameController;
import b21db.game.GameEvent;
import b21db.game.GameEventListener;
import b21db.game.MoveInputSource;

import com.nkdata.android.chessclient.R;

public class ChessBoard2D extends View implements GameEventListener, MoveInputSource
{
	/**
	 * Pixel origin of the board inside the view, set by computeOrigin on every onDraw.
	 */
	protected int x0, y0;

	/**
	 * Side of one square in pixels; stays 0 until the first onDraw, which eventToSquare checks
	 * before dividing by it.
	 */
	protected int sqSize;

	protected Paint whitePaint, blackPaint;

	/**
	 * Cached glyph-centering offsets; -1 means not yet computed, and onMeasure resets them so the
	 * next drawPiece recomputes them at the new size.
	 */
	int pieceXDelta = -1, pieceYDelta = -1;

	private Paint labelPaint;

	/**
	 * Cached text bounds for label placement; null forces drawLabel to measure again.
	 */
	private Rect labelBounds = null;

    /**
     * When true the board is drawn with the 7–12 pieces at the bottom, and taps select those
     * pieces instead of 1–6.
     */
    public static boolean flip = false;

    public static boolean drawSquareLabels = true;

    public static boolean autoQueen = true;

    public static boolean showLastMove = true;

    public static boolean sound = true;

    /**
     * Shared by every instance and by the static isMyMove; it is null until setGameController
     * runs.
     */
    public static GameController gc = null;

    /**
     * Static, so every board view and caller sees the same squares; the constructor fills it from
     * the initial FEN only once.
     */
    public static int position[] = new int[64];

    /**
     * Posts the delayed invalidate calls that drive animation frames.
     */
    private Handler handlerTimer = new Handler();

    private Paint whitePiecePaint, blackPiecePaint;

    private AnimInfo anim = new AnimInfo();

    /**
     * Square indices, or -1 for none: the current selection and the two ends of the last move that
     * get highlighted.
     */
    public int selectedSquare, fromSquare, toSquare;

    public boolean userSelectedSquare;

    /**
     * The pending promotion dialog and its squares are kept here so the dialog callbacks can still
     * reach them after handleClick returns.
     */
    public static Dialog promoteDialog = null;

    public static int fromPromote = -1, toPromote = -1;

    private Paint selectedSquarePaint, fromSquarePaint, toSquarePaint;

    /**
     * Set to the square of every tap that lands on the board; makeOpponentMove resets it to -1.
     */
    public static int lastTappedSquare = -1;

    public ChessBoard2D(Context context, AttributeSet attrs)
	{
        super(context, attrs);

        // The same preference keys and defaults are reread by updatePreferences.
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(getContext());

        drawSquareLabels = sharedPref.getBoolean("options_coord", false);

        autoQueen = sharedPref.getBoolean("options_queen", true);

        showLastMove = sharedPref.getBoolean("options_move", true);

        sound = sharedPref.getBoolean("options_sound", true);

        // color of board

		whitePaint = new Paint();
        whitePaint.setColor(Color.parseColor("#E7E6F6"));

		blackPaint = new Paint();
        blackPaint.setColor(Color.parseColor("#88A2C7"));

		// color of pieces
		whitePiecePaint = new Paint();
		whitePiecePaint.setAntiAlias(true);
        whitePiecePaint.setColor(Color.parseColor("#FFF0F0F0"));

		blackPiecePaint = new Paint();
		blackPiecePaint.setAntiAlias(true);
        blackPiecePaint.setColor(Color.parseColor("#FF282828"));

        Typeface t = Typeface.createFromAsset(getContext().getAssets(), "fonts/ChessCases.ttf");

        whitePiecePaint.setTypeface(t);

        blackPiecePaint.setTypeface(t);

		labelPaint = new Paint();
		labelPaint.setAntiAlias(true);

		// game play

		selectedSquare = -1;
		userSelectedSquare = false;
        selectedSquarePaint = new Paint();
        selectedSquarePaint.setStyle(Paint.Style.STROKE);
        selectedSquarePaint.setAntiAlias(true);
        selectedSquarePaint.setColor(Color.parseColor("#FF3232D1"));

		fromSquare = -1;
        fromSquarePaint = new Paint();
        fromSquarePaint.setStyle(Paint.Style.STROKE);
        fromSquarePaint.setAntiAlias(true);
        fromSquarePaint.setColor(Color.parseColor("#FFCC66"));

		toSquare = -1;
        toSquarePaint = new Paint();
        toSquarePaint.setStyle(Paint.Style.STROKE);
        toSquarePaint.setAntiAlias(true);
        toSquarePaint.setColor(Color.parseColor("#FFCC66"));

		// position is static, so the flag keeps a second view from overwriting a game already in
		// progress with the initial FEN.
		if (!PlayFragment.initPosition)
        {
			ChessEngine.parsePosition(PlayFragment.initFEN, position);

            PlayFragment.initPosition = true;
		}

        setClickable(true);

        setFocusable(true);

        requestFocus();

        // Every touch event is forwarded to this detector by the listener set at the end of the
        // constructor; onDown acts on the press itself, so a tap registers without waiting for
        // release.
        final GestureDetector gd = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            private float scrollX = 0, scrollY = 0;

            @Override
            public boolean onDown(MotionEvent e)
            {
                handleClick(e);

                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
            }

            // Taps that the detector treats as the second half of a double tap are also routed to
            // handleClick, on release.
            @Override
            public boolean onDoubleTapEvent(MotionEvent e)
            {
                if (e.getAction() == MotionEvent.ACTION_UP)
                {
                    handleClick(e);
                }

                return true;
            }

            // Ignores taps off the board (sq -1). With a selection and active status 1, tapping
            // another own piece moves the selection; any other square is a move target, taken only
            // when isMyMove is true. Without a selection, only an own piece can be selected.
            private final void handleClick(MotionEvent e)
            {
                int sq = eventToSquare(e);

                if (sq >= 0)
                {
                    if (selectedSquare != -1 && Client.getActiveStatus() == 1)
                    {
                        // Own pieces are 1–6 when not flipped and 7–12 when flipped; the empty
                        // check matters only for the unflipped side because 0 is never above 6.
                        if ((position[sq] != 0 && position[sq] < 7 && !flip ||
                                position[sq] > 6 && flip))
                        {
                            setSelection(sq);
                        }
                        else
                        {
                            if (isMyMove())
                            {
                                final int piece = position[selectedSquare];
                                // A promotion is piece 6 reaching row 7 or piece 12 reaching row
                                // 0; for example piece 6 on square 52 tapped to 60 gives 60/8 = 7.
                                if (piece == 6 && sq/8 == 7 ||
                                        (piece == 12 && sq/8 == 0))
                                {
                                    if (!autoQueen)
                                    {
                                        // Saved before the dialog opens because the click and
                                        // cancel callbacks run later and read these statics.
                                        fromPromote = selectedSquare;
                                        toPromote = sq;
                                        promoteDialog = promoteDialog();

                                        if (promoteDialog != null)
                                        {
                                            promoteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                                // Backing out of the dialog still plays the move,
                                                // with promotion code 1.
                                                public void onCancel(DialogInterface dialog)
                                                {
                                                    promoteDialog.dismiss();

                                                    fromSquare = fromPromote;

                                                    toSquare = toPromote;

                                                    makeMove(fromPromote, toPromote, 1);
                                                }
                                            });
                                            promoteDialog.show();
                                        }
                                        else
                                        {
                                            // If the dialog could not be built, the move falls
                                            // back to promotion code 1 as with autoQueen on.
                                            fromSquare = selectedSquare;
                                            toSquare = sq;
                                            makeMove(selectedSquare, sq, 1);
                                            setSelection(-1);
                                        }
                                    }
                                    else
                                    {
                                        fromSquare = selectedSquare;
                                        toSquare = sq;
                                        makeMove(selectedSquare, sq, 1);
                                        setSelection(-1);
                                    }
                                }
                                else
                                {
                                    // Code 0 means no promotion; makeMove clears the selection
                                    // only if the controller accepts the move, so a rejected
                                    // target keeps the piece selected.
                                    makeMove(selectedSquare, sq, 0);
                                }
                            }
                        }
                    }
                    else
                    {
                        int piece = position[sq];

                        if (piece > 0 && ((!flip && position[sq] < 7) ||
                                (flip && position[sq] > 6)))
                        {
                            setSelection(sq);
                        }
                    }

                    lastTappedSquare = sq;
                }
            }
        });

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gd.onTouchEvent(event);
            }
        });
	}

    /**
     * Pass -1 to clear. Redraws only when the square changes, but marks userSelectedSquare true in
     * both cases, clearing included.
     */
    public final void setSelection(int sq)
    {
        if (sq != selectedSquare)
        {
            selectedSquare = sq;

            invalidate();
        }

        userSelectedSquare = true;
    }

	/**
	 * Column and row indices to pixel corners: unflipped, x grows to the right and y grows upward,
	 * so y 0 is the bottom row; flipped, both axes reverse. With sqSize 60 and x0 0, unflipped x 2
	 * gives 120.
	 */
	protected int getXCrd(int x)
	{
		return x0 + sqSize * (flip ? (7 - x) : x);
	}

	protected int getYCrd(int y)
	{
		return y0 + sqSize * (flip ? y : (7 - y));
	}

	/**
	 * Inverse of getXCrd and getYCrd, using integer division; with sqSize 60 and y0 0, an
	 * unflipped yCrd of 130 gives row 2 from the top, that is y 5.
	 */
	protected int getXSq(int xCrd)
	{
		int x = ((xCrd - x0) / sqSize);

		return flip ? (7 - x) : x;
	}

	protected int getYSq(int yCrd)
	{
		int y = ((yCrd - y0) / sqSize);

		return flip ? y : (7 - y);
	}

	/**
	 * Board size for a given square size; onMeasure uses these, and a subclass may override them.
	 */
	protected int getWidth(int sqSize)
	{
		return 8 * sqSize;
	}

	protected int getHeight(int sqSize)
	{
		return 8 * sqSize;
	}

	protected int getSqSizeW(int width)
	{
		return (width / 8);
	}

	protected int getSqSizeH(int height)
	{
		return (height / 8);
	}

	/**
	 * Caps on how much of the measured height or width the board may take; 100 allows the full
	 * size.
	 */
	protected int getMaxHeightPercentage()
	{
		return 100;
	}

	protected int getMaxWidthPercentage()
	{
		return 100;
	}

	/**
	 * Centers the board horizontally; in landscape it is pinned to the top, otherwise centered
	 * vertically. Width 480, height 800, sqSize 60 gives x0 0 and y0 160.
	 */
	protected void computeOrigin(int width, int height)
	{
		x0 = (width - 8 * sqSize) / 2;

		boolean landScape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

		y0 = landScape ? 0 : (height - 8 * sqSize) / 2;
	}

	/**
	 * Square index to column and row: square 12 gives x 4 (12 & 7) and y 1 (12 >> 3), the inverse
	 * of y*8+x.
	 */
	protected int getXFromSq(int sq)
	{
		return sq & 7;
	}

	protected int getYFromSq(int sq)
	{
		return sq >> 3;
	}

	/**
	 * Returns -1 before the first layout and for points outside the 8×8 grid; otherwise the square
	 * index under the touch, honouring flip.
	 */
	public int eventToSquare(MotionEvent evt)
	{
		int xCrd = (int) evt.getX();
		int yCrd = (int) evt.getY();

        int sq = -1;

		if (sqSize > 0)
		{
			int x = getXSq(xCrd);
			int y = getYSq(yCrd);
			if (x >= 0 && x < 8 && y >= 0 && y < 8)
			{
				sq = y * 8 + x;
			}
		}
		return sq;
	}

	/**
	 * Draws one coordinate character in a corner of the square at (xCrd, yCrd): top-left for rank
	 * digits, bottom-right for file letters. Bounds of "f" are measured once and reused for every
	 * character, with a margin of sqSize/16.
	 */
	private final void drawLabel(Canvas canvas, int xCrd, int yCrd, boolean right, boolean bottom, char label)
    {
        String s = Character.toString(label);

		if (labelBounds == null)
        {
			labelBounds = new Rect();

			labelPaint.getTextBounds("f", 0, 1, labelBounds);
		}

		final int border = sqSize / 16;

		int x = right ? (xCrd + sqSize - labelBounds.right - border) : (xCrd - labelBounds.left + border);

		int y = bottom ? (yCrd + sqSize - labelBounds.bottom - border) : (yCrd - labelBounds.top + border);

		canvas.drawText(s, x, y, labelPaint);
	}

	/**
	 * The square size is the smaller of width/8 and height/8; the longer side is then cut to 8
	 * squares. For 480×800 portrait, sqSize is min(60, 100) = 60, so the view becomes 480×480; in
	 * landscape the width is cut instead.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int width = getMeasuredWidth();

		final int height = getMeasuredHeight();

		final int sqSizeW = getSqSizeW(width);

		final int sqSizeH = getSqSizeH(height);

		final int sqSize = Math.min(sqSizeW, sqSizeH);

		// Cached text metrics depend on the square size, so they are dropped here and rebuilt
		// lazily when drawing.
		pieceXDelta = -1;

		pieceYDelta = -1;

		labelBounds = null;

		final int g_width, g_height;

		if (height > width)
        {
			final int maxHeightPercentage = getMaxHeightPercentage();

			g_width = width;

			final int maxHeight = (height * maxHeightPercentage) / 100;

			final int sizeH = getHeight(sqSize);

			g_height = Math.min(sizeH, maxHeight);
		}
		else
        {
			final int maxWidthPercentage = getMaxWidthPercentage();

			final int maxWidth = (width * maxWidthPercentage) / 100;

			final int sizeW = getWidth(sqSize);

			g_width = Math.min(sizeW, maxWidth);

			g_height = height;
		}

		setMeasuredDimension(g_width, g_height);
	}

	public static final int getX(int sq)
	{
		return sq & 7;
	}

	public static final int getY(int sq)
	{
		return sq >> 3;
	}

	/**
	 * Describes at most two pieces in flight: piece1 the moving piece and piece2 a captured piece
	 * or a castling rook. hide1 and hide2 are squares left without their static piece while the
	 * animation runs.
	 */
	private final class AnimInfo
    {
		int piece1, piece2, from1, to1, from2, to2, hide1, hide2;

		long startTime = -1;

		long stopTime, now;

		boolean paused;

		/**
		 * Must be called once per frame before draw or squareHidden, because both compare against
		 * the cached now.
		 */
		public final boolean updateState()
        {
			now = System.currentTimeMillis();

			return animActive();
		}

		private final boolean animActive()
        {
			// Inactive while paused, before any animation (startTime -1), or once now reaches
			// stopTime.
			return !paused && startTime >= 0 && now < stopTime;
		}

		public final boolean squareHidden(int sq)
        {
			return animActive() && (sq == hide1 || sq == hide2);
		}

		public final void draw(Canvas canvas)
        {
			if (animActive())
            {
				// Fraction of the animation elapsed, 0.0 to below 1.0; 75 ms into a 150 ms move
				// gives 0.5.
				final double animState = ((double) (now - startTime) / (double) (stopTime - startTime));
				
				// piece2 is drawn first so the moving piece appears on top of a captured piece.
				drawAnimPiece(canvas, piece2, from2, to2, animState);
				
				drawAnimPiece(canvas, piece1, from1, to1, animState);

				// Aims at about 20 ms between frames minus the time this frame took, at least 1
				// ms; a frame 5 ms after now waits 15 ms. The chain stops because a frame after
				// stopTime is inactive and posts nothing.
				long sleepTime = 20 - (System.currentTimeMillis() - now);
				
				if (sleepTime < 1)
                {
					sleepTime = 1;
				}

                handlerTimer.postDelayed(new Runnable() {
                    public void run() {
                        invalidate();
                    }
                }, sleepTime);
			}
		}

		/**
		 * Linearly interpolates between the pixel corners of the two squares; piece 0 means the
		 * slot is unused.
		 */
		private void drawAnimPiece(Canvas canvas, int piece, int fromSq, int toSq, double animState)
        {
			if (piece != 0)
            {
				int x1 = getXCrd(getX(fromSq));
				int y1 = getYCrd(getY(fromSq));
				int x2 = getXCrd(getX(toSq));
				int y2 = getYCrd(getY(toSq));
				int x = x1 + (int) Math.round((x2 - x1) * animState);
				int y = y1 + (int) Math.round((y2 - y1) * animState);
				
				drawPiece(canvas, x, y, piece);
			}
		}
	}

	/**
	 * Prepares an animation from the current position array. Forward, position still holds the
	 * piece on from; backward, the piece slides from to back to from. A zero-length move gives
	 * animTime 0, leaving startTime -1 so nothing animates.
	 */
	public final void setAnimMove(int from, int to, int promoteTo, boolean forward)
    {
			anim.startTime = -1;
			anim.paused = true;

			final int dx = getX(to) - getX(from);
			final int dy = getY(to) - getY(from);
			final double dist = Math.sqrt(dx * dx + dy * dy);
			// animation time in ms grows with the square root of the distance
			final double t = Math.sqrt(dist) * 100.0;
			final int animTime = (int) Math.round(t);

			if (animTime > 0)
            {
				anim.startTime = System.currentTimeMillis();
				anim.stopTime = anim.startTime + animTime;
				anim.piece2 = 0;
				anim.from2 = -1;
				anim.to2 = -1;
				anim.hide2 = -1;
				
				if (forward)
                {
					final int p = position[from];
					anim.piece1 = p;
					anim.from1 = from;
					anim.to1 = to;
					anim.hide1 = anim.to1;
					
					// An occupied target is a capture: that piece is drawn standing still on to,
					// under the mover.
					final int p2 = position[to];
					
					if (p2 != 0)
                    {
						anim.piece2 = p2;
						anim.from2 = to;
						anim.to2 = to;
					}
					else if (p == 1 || p == 7)
                    {
						final boolean whiteToMove = p < 7;
						if (to == from + 2)
                        {
							anim.piece2 = whiteToMove ? 3 : 9;
							anim.from2 = to + 1;
							anim.to2 = to - 1;
							anim.hide2 = anim.to2;
						}
						else if (to == from - 2)
                        {
							anim.piece2 = whiteToMove ? 3 : 9;
							anim.from2 = to - 2;
							anim.to2 = to + 1;
							anim.hide2 = anim.to2;
						}
					}
				}
				else
                {
					final int p = position[from];
					anim.piece1 = p;
					if (promoteTo != 0)
						anim.piece1 = (anim.piece1 < 7) ? 6 : 12;
					anim.from1 = to;
					anim.to1 = from;
					anim.hide1 = anim.to1;
					// Reverses the castling rook: for king 4 to 6 the rook returns from 5 to 7,
					// for 4 to 2 from 3 to 0.
					if (p == 1 || p == 7)
                    {
						final boolean whiteToMove = p < 7;
						if (to == from + 2)
                        {
							anim.piece2 = whiteToMove ? 3 : 9;
							anim.from2 = to - 1;
							anim.to2 = to + 1;
							anim.hide2 = anim.to2;
						}
						else if (to == from - 2)
                        {
							anim.piece2 = whiteToMove ? 3 : 9;
							anim.from2 = to + 1;
							anim.to2 = to - 2;
							anim.hide2 = anim.to2;
						}
					}
				}
			}
			// Set up, so onDraw may show it.
			anim.paused = false;
	}

	/**
	 * Recomputes square size, text size and origin on every frame, then paints squares and pieces,
	 * labels, the animation on top, and finally the outline highlights.
	 */
	protected void onDraw(Canvas canvas)
    {
		super.onDraw(canvas);

		anim.updateState();

		final int width = getWidth();

		final int height = getHeight();

		final int sqSizeW = getSqSizeW(width);

		final int sqSizeH = getSqSizeH(height);

		sqSize = Math.min(sqSizeW, sqSizeH);

		whitePiecePaint.setTextSize(sqSize);

		blackPiecePaint.setTextSize(sqSize);

		computeOrigin(width, height);

		for (int x = 0; x < 8; x++)
        {
			for (int y = 0; y < 8; y++)
            {
				// Parity of file and rank picks the colour: x 0, y 0 gives false, so that corner
				// uses blackPaint.
				final boolean white = (x % 2 == 0) ^ (y % 2 == 0);

				final int xCrd = getXCrd(x);

				final int yCrd = getYCrd(y);

				final Paint paint = white ? whitePaint : blackPaint;

				canvas.drawRect(xCrd, yCrd, xCrd + sqSize, yCrd + sqSize, paint);

                // Squares named in AnimInfo stay empty while the animation runs so the piece is
                // not shown twice.
                if (!anim.squareHidden(y * 8 + x))
                    drawPiece(canvas, xCrd, yCrd, position[y * 8 + x]);

                if (drawSquareLabels)
				{
					// Rank digits go on the column shown at the left edge and file letters on the
					// row shown at the bottom, which are x 7 and y 7 when flipped.
					if (x == (flip ? 7 : 0))
					{
						drawLabel(canvas, xCrd, yCrd, false, false, "12345678".charAt(y));
					}
					if (y == (flip ? 7 : 0))
					{
						drawLabel(canvas, xCrd, yCrd, true, true, "abcdefgh".charAt(x));
					}
				}
			}
		}

		anim.draw(canvas);

		// The last-move outlines are skipped on the selected square so its thicker selection
		// outline (sqSize/16 against sqSize/24) is not overdrawn.
		if (fromSquare != -1 && showLastMove && (fromSquare != selectedSquare))
        {
            final int x = getXFromSq(fromSquare);

            final int y = getYFromSq(fromSquare);

			fromSquarePaint.setStrokeWidth((float)sqSize / 24);

            final int xCrd = getXCrd(x);

            final int yCrd = getYCrd(y);

            canvas.drawRect(xCrd, yCrd, xCrd + sqSize, yCrd + sqSize, fromSquarePaint);
		}

		if (toSquare != -1 && showLastMove && (toSquare != selectedSquare))
        {
            final int x = getXFromSq(toSquare);

            final int y = getYFromSq(toSquare);

			toSquarePaint.setStrokeWidth((float)sqSize / 24);

            final int xCrd = getXCrd(x);

            final int yCrd = getYCrd(y);

            canvas.drawRect(xCrd, yCrd, xCrd + sqSize, yCrd + sqSize, toSquarePaint);
		}

		if (selectedSquare != -1)
        {
            final int x = getXFromSq(selectedSquare);

            final int y = getYFromSq(selectedSquare);

			selectedSquarePaint.setStrokeWidth((float)sqSize / 16);

            final int xCrd = getXCrd(x);

            final int yCrd = getYCrd(y);

            canvas.drawRect(xCrd, yCrd, xCrd + sqSize, yCrd + sqSize, selectedSquarePaint);
		}
	}

    /**
     * Each piece code maps to two glyphs of the loaded font drawn at the same spot, one in the
     * light paint and one in the dark paint on top. Codes outside 1–12, including 0, draw nothing.
     */
    protected final void drawPiece(Canvas canvas, int xCrd, int yCrd, int p)
    {
        String letterBlack = null, letterWhite = null;

        switch (p)
        {
            case 1:
                letterBlack = "H"; letterWhite = "k"; break;
            case 2:
                letterBlack = "I"; letterWhite = "l"; break;
            case 3:
                letterBlack = "J"; letterWhite = "m"; break;
            case 4:
                letterBlack = "K"; letterWhite = "n"; break;
            case 5:
                letterBlack = "L"; letterWhite = "o"; break;
            case 6:
                letterBlack = "M"; letterWhite = "p"; break;
            case 7:
                letterBlack = "N"; letterWhite = "q"; break;
            case 8:
                letterBlack = "O"; letterWhite = "r"; break;
            case 9:
                letterBlack = "P"; letterWhite = "s"; break;
            case 10:
                letterBlack = "Q"; letterWhite = "t"; break;
            case 11:
                letterBlack = "R"; letterWhite = "u"; break;
            case 12:
                letterBlack = "S"; letterWhite = "v"; break;
        }

        if (letterBlack != null)
        {
            // Centers the bounds of one glyph in the square once per size; with sqSize 60 and
            // bounds left 5, right 55, the x offset is (60 − 60)/2 = 0. The y value is a baseline
            // offset for drawText.
            if (pieceXDelta < 0)
            {
                final Rect rect = new Rect();

                blackPiecePaint.getTextBounds("H", 0, 1, rect);

                final int textWidth = rect.left + rect.right;

                final int textHeight = rect.top + rect.bottom;

                pieceXDelta = (sqSize - textWidth) / 2;

                pieceYDelta = (sqSize - textHeight) / 2;
            }

            int sx = xCrd + pieceXDelta;

            int sy = yCrd + pieceYDelta;

            canvas.drawText(letterWhite, sx, sy, whitePiecePaint);

            canvas.drawText(letterBlack, sx, sy, blackPiecePaint);
        }
    }

    public void resetWaitTime()
    {
    }

    @Override
    public void processGameEvent(GameEvent evt)
    {
    }

    /**
     * Always returns 0; promotion choice is made in handleClick instead.
     */
    public int     requestPromotion()
    {
        return 0;
    }

    @Override
    public void setGameController(GameController gc)
    {
        ChessBoard2D.gc = gc;
    }

    /**
     * Applies a move through the controller; a null FEN leaves position, highlights and selection
     * untouched. On success the board is reparsed from the FEN and redrawn.
     */
    public void		makeMove(int from, int to, int promoteTo)
    {
        String fen = gc.insertMove(GameManager.playFragment, from, to, promoteTo);

        if (fen != null)
        {
            fromSquare = from;
            toSquare = to;

            ChessEngine.parsePosition(fen, position);

            setSelection(-1);

            invalidate();
        }
    }

    /**
     * Redraws only when the side now to move is the one at the bottom (white when not flipped), or
     * when active status is not 1. position is replaced by the array from the controller rather
     * than reparsed.
     */
    public void		makeOpponentMove(int from, int to)
    {
        if ((!flip && gc.isWhiteMove()) || (flip && !gc.isWhiteMove()) || Client.getActiveStatus() != 1)
        {
            lastTappedSquare = -1;

            position = gc.getPosition();

            fromSquare = from;

            toSquare = to;

            invalidate();
        }
    }

    /**
     * Offers four choices; the chosen index plus one is the promotion code, so the first gives 1.
     * Any exception while building returns null, which the caller treats as promotion code 1.
     */
    private final Dialog	promoteDialog()
    {
        final CharSequence[] items = { Util.getString(R.string.queen), Util.getString(R.string.rook),

                                       Util.getString(R.string.bishop), Util.getString(R.string.knight) };

        AlertDialog alert = null;

        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(PlayActivity.playActivity);

            builder.setTitle(R.string.promote_pawn_to);

            builder.setItems(items, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int item)
                {
                    makeMove(fromPromote, toPromote, item + 1);

                    dialog.dismiss();
                }
            });

            alert = builder.create();
        }
        catch(Exception e)
        {

        }

        return alert;
    }

    /**
     * Reloads the same preference keys as the constructor into the static flags, so it affects
     * every board.
     */
    public static void updatePreferences()
    {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(MainActivity.mainActivity);

        drawSquareLabels = sharedPref.getBoolean("options_coord", false);

        autoQueen = sharedPref.getBoolean("options_queen", true);

        showLastMove = sharedPref.getBoolean("options_move", true);

        sound = sharedPref.getBoolean("options_sound", true);
    }

    /**
     * True when a controller is set and the side to move is the one at the bottom: white when not
     * flipped, the other side when flipped.
     */
    public static boolean   isMyMove()
    {
        return gc != null && ((gc.isWhiteMove() && !ChessBoard2D.flip) || (!gc.isWhiteMove() && ChessBoard2D.flip));
    }
}
