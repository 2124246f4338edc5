package com.veldenia.smma;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.veldenia.smma.view.FaceChallengeFeedbackFrameView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The liveness challenge's targets, as the authentication screen feeds them to its frame view. */
@RunWith(RobolectricTestRunner.class)
public class FaceChallengeFeedbackTest {

    @Test
    public void theCentreOnceHitIsDrawnInTheHitColour() {
        Context app = RuntimeEnvironment.getApplication();
        FaceChallengeFeedbackFrameView view = new FaceChallengeFeedbackFrameView(app);
        FaceLivenessChallengeState challenge = new FaceLivenessChallengeState();
        challenge.update(0.3f, 0.3f); // the face is off centre: the centre is the target
        view.updateFlcState(challenge);
        challenge.update(0f, 0f); // centred: the centre is hit and a side target follows
        view.updateFlcState(challenge);

        List<Integer> centreColours = new ArrayList<>();
        view.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawOval(RectF oval, Paint paint) {
                centreColours.add(paint.getColor());
            }
        });

        int hit = app.getResources().getIdentifier("flc_target_hit", "color", app.getPackageName());
        assertEquals(Arrays.asList(app.getColor(hit)), centreColours);
    }
}
