Hips core.Ik3PointsV Y Abdomen LeftUpLeg RightUpLeg
Abdomen core.Ik3PointsV Y Neck LeftUpArm RightUpArm
Neck core.Ik3PointsV Y Neck-End LeftUpArm RightUpArm
LeftUpArm core.Ik3PointsZFix y LeftUpArm LeftLowArm
LeftLowArm core.Ik3PointsXFix y LeftLowArm LeftHand
LeftHand core.Ik3PointsZFix y LeftHand LeftHand-End
RightUpArm core.Ik3PointsZFix y RightUpArm RightLowArm
RightLowArm core.Ik3PointsXFix y RightLowArm RightHand
RightHand core.Ik3PointsZFix y RightHand RightHand-End
LegParent core.Ik3PointsV Y Hips LeftUpLeg RightUpLeg
LeftUpLeg core.Ik3PointsV y LeftLowLeg LeftUpLeg RightUpLeg
LeftLowLeg core.Ik3PointsXFix y LeftLowLeg LeftFoot
LeftFoot core.IkNull Y
RightUpLeg core.Ik3PointsV y RightLowLeg LeftUpLeg RightUpLeg
RightLowLeg core.Ik3PointsXFix y RightLowLeg RightFoot
RightFoot core.IkNull Y
