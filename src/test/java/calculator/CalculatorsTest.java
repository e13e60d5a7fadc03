/*
 * Checks both networks' influence formulas and the summing of influences into the DNA score.
 */
package calculator;

import static org.junit.Assert.assertEquals;

import db.model.fb.FacebookFormulaArgumentsEntity;
import db.model.fb.FacebookInfluenceEntity;
import db.model.fb.FacebookProfileMetaInfo;
import db.model.vk.VkontakteFormulaArgumentsEntity;
import db.model.vk.VkontakteInfluenceEntity;
import db.model.vk.VkontakteProfileMetaInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.junit.Test;

public class CalculatorsTest {

    @Test
    public void influenceWeighsEachCountByItsCoefficient() {
        // Counts 1 to 100000 against coefficients 1 to 6 put each product in its own decimal
        // digit: 1·1+10·2+100·3+1000·4+10000·5+100000·6 = 654321.
        final FacebookInfluenceEntity facebook = NetworksScoreCalculator.calculateFbInfluence(
                new FacebookProfileMetaInfo("1", 1, 10, 100, 1000, 10000, 100000, LocalDateTime.now()),
                new FacebookFormulaArgumentsEntity(1d, 2d, 3d, 4d, 5d, 6d));
        assertEquals(654321d, facebook.getInfluence(), 0d);

        // The counts are reversed: 100000·1+10000·2+1000·3+100·4+10·5+1·6 = 123456.
        final VkontakteInfluenceEntity vkontakte = NetworksScoreCalculator.calculateVkInfluence(
                new VkontakteProfileMetaInfo("2", 100000, 10000, 1000, 100, 10, 1, LocalDateTime.now()),
                new VkontakteFormulaArgumentsEntity(1d, 2d, 3d, 4d, 5d, 6d));
        assertEquals(123456d, vkontakte.getInfluence(), 0d);
    }

    @Test
    public void dnaScoresSumTheInfluencesAndSkipMissingNetworks() {
        final FacebookInfluenceEntity facebook = new FacebookInfluenceEntity("1", 18d, LocalDateTime.now());
        final VkontakteInfluenceEntity vkontakte = new VkontakteInfluenceEntity("2", 13d, LocalDateTime.now());

        // An empty list gives 0. Arrays.asList is used for the null entry because List.of rejects
        // null elements.
        assertEquals(0d, DnaScoreCalculator.calculateDnaScores(new ArrayList<>()), 0d);
        assertEquals(18d, DnaScoreCalculator.calculateDnaScores(Arrays.asList(null, facebook)), 0d);
        // 13 + 18 = 31, whatever order the networks are listed in.
        assertEquals(31d, DnaScoreCalculator.calculateDnaScores(List.of(vkontakte, facebook)), 0d);
    }
}
