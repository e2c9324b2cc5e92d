/*
 * Draws server-side visuals from a reusable pool of item display entities, each showing an item
 * model in this namespace. A frame calls begin(), then model, line, beam or ring calls that each
 * take the next pooled display in order, then end(). end() shrinks displays the frame did not use
 * instead of removing them, while clear() discards the whole pool. Block-collider ray tests and a
 * point-to-segment distance help with attack geometry.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.mixin.DisplayAnimationAccess;
import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Brightness;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class AdventureEffects {
	static final String TAG="undertale_adventure_visual";
	final ServerLevel level;
	/**
	 * parts and models are parallel lists: models[i] is the model name currently on parts[i], so
	 * an unchanged name skips rebuilding the item. cursor counts the displays used so far this
	 * frame.
	 */
	final List<Display.ItemDisplay> parts=new ArrayList<>();
	final List<String> models=new ArrayList<>();
	int cursor;

	AdventureEffects(ServerLevel level){this.level=level;}
	void begin(){cursor=0;}
	/**
	 * Unused displays are scaled to .001 rather than discarded, so a later frame can reuse them.
	 */
	void end(){
		for(int i=cursor;i<parts.size();i++)
			DisplayMotion.animate((DisplayAnimationAccess)parts.get(i),
				new Transformation(null,null,new Vector3f(.001F),null));
	}
	void clear(){parts.forEach(Entity::discard);parts.clear();models.clear();cursor=0;}

	void model(String name,Vec3 at,float scale){model(name,at,scale,scale,scale,0,0,0);}
	void model(String name,Vec3 at,float sx,float sy,float sz,
			float yaw,float pitch,float roll){
		place(name,at,sx,sy,sz,new org.joml.Quaternionf().rotationYXZ(yaw,pitch,roll));
	}
	void place(String name,Vec3 at,float sx,float sy,float sz,
			org.joml.Quaternionf rotation){
		// The pool is capped at 192 displays, and points in unloaded areas are skipped. A skipped
		// call leaves cursor unchanged, so the next call uses this slot.
		if(cursor>=192||!AttackGeometry.loaded(level,
			new AABB(at,at).inflate(.02)))return;
		Display.ItemDisplay d;
		// The pool grows only when every existing display is already in use this frame. The empty
		// model name forces the item to be set below.
		if(cursor==parts.size()){
			d=new Display.ItemDisplay(EntityTypes.ITEM_DISPLAY,level);d.addTag(TAG);
			d.addTag("undertale_timed_visual");d.setNoGravity(true);d.setPos(at);
			DisplayAnimationAccess a=(DisplayAnimationAccess)d;
			a.undertalePowers$interpolation(1);
			a.undertalePowers$brightness(Brightness.FULL_BRIGHT);
			a.undertalePowers$viewRange(2F);
			// If spawning fails, nothing joins the pool and cursor does not move.
			if(!level.addFreshEntity(d))return;
			parts.add(d);models.add("");
		}else d=parts.get(cursor);
		if(!models.get(cursor).equals(name)){
			ItemStack s=new ItemStack(Items.KNOWLEDGE_BOOK);
			s.set(DataComponents.ITEM_MODEL,Identifier.fromNamespaceAndPath(
				"undertale_powers",name));
			d.getSlot(0).set(s);models.set(cursor,name);
		}
		d.setPos(at);d.setYRot(0);d.setXRot(0);
		// Each scale is clamped to at least .001. Names starting with comp_, fan_ or sb_ also get
		// a half-turn about Y as the right rotation.
		DisplayMotion.animate((DisplayAnimationAccess)d,new Transformation(null,
			rotation,new Vector3f(Math.max(.001F,sx),Math.max(.001F,sy),
			Math.max(.001F,sz)),
		(name.startsWith("comp_")||name.startsWith("fan_")||name.startsWith("sb_"))
			?new org.joml.Quaternionf().rotationY(Mth.PI):null));
		cursor++;
	}
	/**
	 * Stretches the model's local +Y from start toward end, with length as the Y scale. For
	 * example, (0,0,0) to (0,0,3) gives a Y scale of 3 turned onto +Z. Segments shorter than .005
	 * are skipped.
	 */
	void line(String model,Vec3 start,Vec3 end,float width){
		Vec3 delta=end.subtract(start);float length=(float)delta.length();
		if(length<.005)return;
		Vec3 direction=delta.normalize();place(model,start,width,length,width,
			new org.joml.Quaternionf().rotationTo(new Vector3f(0,1,0),
			new Vector3f((float)direction.x,(float)direction.y,(float)direction.z)));
	}
	/**
	 * Works like line but stretches local +Z, so width sets both X and Y.
	 */
	void beam(String model,Vec3 start,Vec3 end,float width){
		Vec3 delta=end.subtract(start);float length=(float)delta.length();
		if(length<.005)return;
		Vec3 direction=delta.normalize();place(model,start,width,width,length,
			new org.joml.Quaternionf().rotationTo(new Vector3f(0,0,1),
			new Vector3f((float)direction.x,(float)direction.y,(float)direction.z)));
	}
	/**
	 * Spaces count copies evenly from angle yaw, each turned by -a: radius 2, count 4 and yaw 0
	 * place them at offsets (2,0,0), (0,0,2), (-2,0,0) and (0,0,-2).
	 */
	void ring(String model,Vec3 center,double radius,int count,float size,float yaw){
		for(int i=0;i<count;i++){
			double a=yaw+i*Math.PI*2/count;
			model(model,center.add(Math.cos(a)*radius,0,Math.sin(a)*radius),
				size,size,size,(float)-a,0,0);
		}
	}
	void dust(Vec3 at,int color,int count){
		level.sendParticles(new DustParticleOptions(color,.7F),at.x,at.y,at.z,
			count,.15,.1,.15,0);
	}
	/**
	 * Returns true only when the whole box is loaded and a ray against block colliders, with
	 * fluids ignored, reaches end without a hit.
	 */
	boolean clear(Vec3 start,Vec3 end){
		return AttackGeometry.loaded(level,new AABB(start,end))&&
			level.clip(new ClipContext(start,end,ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE,CollisionContext.empty())).getType()==
			net.minecraft.world.phys.HitResult.Type.MISS;
	}
	/**
	 * Returns start if the area is unloaded, end if nothing blocks the ray, and otherwise the
	 * first hit point.
	 */
	Vec3 clip(Vec3 start,Vec3 end){
		if(!AttackGeometry.loaded(level,new AABB(start,end)))return start;
		var hit=level.clip(new ClipContext(start,end,ClipContext.Block.COLLIDER,
			ClipContext.Fluid.NONE,CollisionContext.empty()));
		return hit.getType()==net.minecraft.world.phys.HitResult.Type.MISS?end:
			hit.getLocation();
	}
	/**
	 * Projects the point onto the segment with t clamped to 0..1; a segment of near-zero length
	 * measures to start. For example, point (1,1,0) against (0,0,0)-(2,0,0) gives t 0.5 and
	 * distance 1.
	 */
	static double distanceSegment(Vec3 point,Vec3 start,Vec3 end){
		Vec3 d=end.subtract(start);
		double t=d.lengthSqr()<1e-6?0:Math.clamp(point.subtract(start).dot(d)/d.lengthSqr(),0,1);
		return point.distanceTo(start.add(d.scale(t)));
	}
}
